/*
 * A labelled button for an import task row, with a primary flag.
 */
package com.melravia.app

internal data class ImportTaskAction(
    val label: String,
    val primary: Boolean = false,
    val action: () -> Unit
)
