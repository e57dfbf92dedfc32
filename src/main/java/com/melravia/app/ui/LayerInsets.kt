/*
 * Value holder for four edge insets, compared field by field.
 */
package com.melravia.app.ui

data class LayerInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
