/*
 * Computes badge label text and count-badge pixel size from measured text width, font height and
 * density.
 */
package com.melravia.app.ui

import kotlin.math.ceil

object BadgeLayout {
    data class Size(val width: Int, val height: Int)

    fun label(count: Int): String? {
        require(count >= 0)
        return when {
            // Zero yields null, so countSuffix returns the bare title. Counts above 99 collapse to
            // "99+".
            count == 0 -> null
            count > 99 -> "99+"
            else -> count.toString()
        }
    }

    fun countSize(textWidth: Float, fontHeight: Float, density: Float): Size {
        require(textWidth.isFinite() && textWidth >= 0f && fontHeight.isFinite() && fontHeight >= 0f)
        require(density.isFinite() && density > 0f)
        // At density 2 with font height 32 and text width 14, height is max(40, 40) = 40 and width
        // is max(40, 34) = 40, so short labels become circles.
        val height = ceil(maxOf(20f * density, fontHeight + 4f * density)).toInt()
        val width = maxOf(height, ceil(textWidth + 10f * density).toInt())
        return Size(width, height)
    }
}
