/*
 * Value holder for a width, height and bottom flag, compared field by field.
 */
package com.melravia.app.ui

data class LayerBounds(val width: Int, val height: Int, val bottom: Boolean)
