/*
 * Display data for one import task row. Everything except the title has a default.
 */
package com.melravia.app

internal data class ImportTaskRow(
    val title: String,
    val detail: String = "",
    val action: (() -> Unit)? = null,
    val kind: FeedbackKind? = null,
    val buttons: List<ImportTaskAction> = emptyList(),
    val icon: ImportRowIcon? = null,
    val informationTag: String? = null
) {
    /**
     * Keeps a three-argument form with a non-null action, and the remaining fields take their
     * defaults.
     */
    constructor(title: String, detail: String, action: () -> Unit) :
        this(title, detail, action, null, emptyList())
}
