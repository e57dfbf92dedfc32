/*
 * One batch import entry: its URI, name, status, optional game and reason.
 */
package com.melravia.app

data class BatchImportItem(
    val uri: String,
    val name: String,
    val status: BatchImportStatus,
    val gameId: String? = null,
    val reason: String? = null,
)
