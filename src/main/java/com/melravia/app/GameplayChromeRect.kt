/*
 * A rectangle given by origin and size, with right and bottom derived as sums.
 */
package com.melravia.app

data class GameplayChromeRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
