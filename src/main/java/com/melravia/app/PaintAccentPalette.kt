/*
 * Immutable value grouping two Int fields, near and contrast, with a Float mode.
 */
package com.melravia.app

data class PaintAccentPalette(val near: Int, val contrast: Int, val mode: Float)
