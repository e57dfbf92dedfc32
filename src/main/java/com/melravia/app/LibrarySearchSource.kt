/*
 * Input record for LibrarySearchSnapshot.build: a key, a display title and extra aliases.
 */
package com.melravia.app

data class LibrarySearchSource(
    val key: String,
    val title: String,
    val aliases: List<String> = emptyList(),
    val revision: List<Any?> = emptyList(),
)
