/*
 * Holds a cartridge shell's horizontal center, half-width and vertical extent in a 1280x720
 * reference space. fromPixels converts a detected pixel span into that space, and
 * validatedInsertionPose keeps a pose only if it stays near the defaults.
 */
package com.melravia.app

import kotlin.math.abs
import kotlin.math.min

data class CartridgeInsertionAlignment(
    val centerX: Float = INSERTION_SHELL_CENTER_X,
    val halfWidth: Float = INSERTION_SHELL_HALF_WIDTH,
    val top: Float = 170f,
    val bottom: Float = 450f,
) {
    /**
     * Returns this instance or null, requiring finite values, center within 64 of 632.7,
     * half-width in 180.8..271.2, height (default 280) in 196..364 and vertical midpoint within 64
     * of 310.
     */
    fun validatedInsertionPose(): CartridgeInsertionAlignment? {
        val default = CartridgeInsertionAlignment()
        val defaultHeight = default.bottom - default.top
        return takeIf { alignment ->
            alignment.centerX.isFinite() &&
                alignment.halfWidth.isFinite() &&
                alignment.top.isFinite() &&
                alignment.bottom.isFinite() &&
                abs(alignment.centerX - default.centerX) <= 64f &&
                alignment.halfWidth in default.halfWidth * 0.80f..default.halfWidth * 1.20f &&
                (alignment.bottom - alignment.top) in defaultHeight * 0.70f..defaultHeight * 1.30f &&
                abs((alignment.top + alignment.bottom) / 2f - (default.top + default.bottom) / 2f) <= 64f
        }
    }

    /**
     * Built from the constants rather than this instance's halfWidth, so it is always 226 + 6 =
     * 232.
     */
    val mouthHalfWidth: Float
        get() = INSERTION_SHELL_HALF_WIDTH + INSERTION_SIDE_CLEARANCE

    companion object {
        const val INSERTION_SHELL_CENTER_X: Float = 632.7f
        const val INSERTION_SHELL_HALF_WIDTH: Float = 226f
        const val INSERTION_MODEL_SCALE: Float = 2.07f
        const val INSERTION_SIDE_CLEARANCE: Float = 6f

        /**
         * Maps a pixel span of a [width]x[height] frame into the 1280x720 reference space.
         * Falls back to the default alignment when the frame or span is empty.
         */
        fun fromPixels(
            left: Int,
            right: Int,
            width: Int,
            height: Int,
            top: Int? = null,
            bottom: Int? = null,
        ): CartridgeInsertionAlignment {
            // The smaller ratio is used, so a 1920x1080 frame gives 1.5.
            val scale = min(width / 1280f, height / 720f)
            if (scale <= 0f || right <= left) return CartridgeInsertionAlignment()
            // Right is inclusive, so left 500 and right 1399 at 1920 wide give 640 + (950 - 960) /
            // 1.5 ≈ 633.3, with half-width 900 / 3 = 300.
            val center = 640f + ((left + right + 1) / 2f - width / 2f) / scale
            val halfWidth = (right - left + 1) / (2f * scale)
            // A missing top or bottom keeps its default; bottom also counts as inclusive.
            val snappedTop = if (top != null) 360f + (top - height / 2f) / scale else 170f
            val snappedBottom = if (bottom != null) 360f + (bottom + 1 - height / 2f) / scale else 450f
            return CartridgeInsertionAlignment(center, halfWidth, snappedTop, snappedBottom)
        }
    }
}
