package com.melravia.app.ui

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Sizes for the search surface while the keyboard is shown, chosen by the
 * available height. Below the two fixed tiers the field takes half the height
 * (at most 40) and the rows get what is left.
 */
data class SearchKeyboardSpec(val margin: Int, val padding: Int, val gap: Int, val field: Int, val row: Int) {
    companion object {
        fun fit(height: Int): SearchKeyboardSpec {
            // Heights of 0 or below are rejected, because the tier below 100 would otherwise
            // produce zero or negative sizes.
            require(height > 0)
            return when {
                height >= 136 -> SearchKeyboardSpec(4, 8, 8, 48, 56)
                height >= 100 -> SearchKeyboardSpec(2, 4, 4, 40, 44)
                else -> {
                    // Height 90 gives field 40, gap 4 and row 46. Height 1 gives field 1 and row
                    // 1, because both are floored at 1.
                    val field = (height / 2).coerceIn(1, 40)
                    val gap = if (height >= 84) 4 else 0
                    SearchKeyboardSpec(0, 0, gap, field, (height - field - gap).coerceAtLeast(1))
                }
            }
        }
    }
}
