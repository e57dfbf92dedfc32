/*
 * Canonical cover title with its alternate names and language codes.
 */
package com.melravia.app

data class OfflineCoverNameProfile(
    val canonicalTitle: String,
    val aliases: List<String>,
    val languages: List<String>,
)
