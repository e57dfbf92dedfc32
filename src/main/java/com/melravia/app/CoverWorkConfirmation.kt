/*
 * Holds an optional work id together with a list of titles.
 */
package com.melravia.app

internal data class CoverWorkConfirmation(
    val workId: String?,
    val titles: List<String>,
)
