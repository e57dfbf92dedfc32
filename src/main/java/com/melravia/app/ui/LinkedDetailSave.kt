/*
 * Immutable entry for one save, holding an index, two display strings and an availability flag.
 */
package com.melravia.app.ui

data class LinkedDetailSave(
    val index: Int,
    val title: String,
    val subtitle: String,
    val available: Boolean,
)
