/*
 * Immutable value for one cover target: optional identifiers, label and detail, name lists,
 * region, covered flag and optional work fields.
 */
package com.melravia.app

data class LocalCoverTarget(
    val id: String,
    val identity: String?,
    val uri: String?,
    val code: String?,
    val previousCover: String?,
    val label: String,
    val detail: String,
    val names: List<String>,
    val region: String?,
    val covered: Boolean,
    val workId: String? = null,
    val workNames: List<String> = emptyList(),
)
