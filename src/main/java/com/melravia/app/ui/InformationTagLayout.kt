/*
 * Pure size arithmetic for the tags, with no Android types. Both functions reject negative or
 * non-finite inputs, and a zero stroke, with IllegalArgumentException, and round up to whole
 * pixels.
 */
package com.melravia.app.ui

import kotlin.math.ceil

object InformationTagLayout {
    fun width(textWidths: List<Float>, sidePadding: Float, stroke: Float): Int {
        require(textWidths.isNotEmpty() && textWidths.all { it.isFinite() && it >= 0f })
        require(sidePadding.isFinite() && sidePadding >= 0f && stroke.isFinite() && stroke > 0f)
        return ceil(textWidths.max() + 2 * (sidePadding + stroke)).toInt()
    }

    fun height(minimum: Float, lineHeight: Float, fontHeight: Float, inset: Float): Int {
        require(listOf(minimum, lineHeight, fontHeight, inset).all { it.isFinite() && it >= 0f })
        return ceil(maxOf(minimum, maxOf(lineHeight, fontHeight) + 2 * inset)).toInt()
    }
}
