/*
 * Adapts a LibraryOverlayView into a function that returns homeDp for the given dp.
 */
package com.melravia.app

private class HandleTapSecondHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float) = view.homeDp(dp)
}
