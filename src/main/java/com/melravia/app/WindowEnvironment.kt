/*
 * Derives the orientation, the safe-area size in dp, the width and height size classes and a phone
 * or tablet form factor from a window's pixel size, density and insets, all computed once at
 * construction.
 */
package com.melravia.app

data class WindowEnvironment(
    val widthPx: Int,
    val heightPx: Int,
    val density: Float,
    val insets: WindowEdgeInsets = WindowEdgeInsets(0, 0, 0, 0),
    val platformSmallestWidthDp: Int = 0,
) {
    init {
        require(widthPx > 0 && heightPx > 0)
        require(density > 0f)
    }

    val orientation: WindowOrientation = if (widthPx >= heightPx) {
        WindowOrientation.LANDSCAPE
    } else {
        WindowOrientation.PORTRAIT
    }
    /**
     * Insets larger than the window clamp the safe size to 1 px, so a width of 100 with insets of
     * 60 and 60 gives 1.
     */
    val safeWidthPx: Int = (widthPx - insets.left - insets.right).coerceAtLeast(1)
    val safeHeightPx: Int = (heightPx - insets.top - insets.bottom).coerceAtLeast(1)
    val safeWidthDp: Float = safeWidthPx / density
    val safeHeightDp: Float = safeHeightPx / density
    /**
     * Uses the full window, not the safe area, so insets never change the form factor.
     */
    val shortestWindowDp: Float = minOf(widthPx, heightPx) / density

    val widthClass: WindowWidthClass = when {
        safeWidthDp < 600f -> WindowWidthClass.COMPACT
        safeWidthDp < 840f -> WindowWidthClass.MEDIUM
        else -> WindowWidthClass.EXPANDED
    }

    val heightClass: WindowHeightClass = when {
        safeHeightDp < 480f -> WindowHeightClass.COMPACT
        safeHeightDp < 900f -> WindowHeightClass.MEDIUM
        else -> WindowHeightClass.EXPANDED
    }

    val formFactor: WindowFormFactor =
        if (platformSmallestWidthDp >= 600 || shortestWindowDp >= 600f) {
            WindowFormFactor.TABLET
        } else {
            WindowFormFactor.PHONE
        }
}
