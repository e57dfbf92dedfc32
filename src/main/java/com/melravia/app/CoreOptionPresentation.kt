/*
 * Display model of one option: labelled values, default, current choice; restart flag defaults to
 * true.
 */
package com.melravia.app

internal data class CoreOptionPresentation(
    val key: String,
    val title: String,
    val description: String,
    val values: List<CoreOptionValuePresentation>,
    val defaultValue: String,
    val currentValue: String,
    val restartRequired: Boolean = true,
)
