/*
 * Wraps a LibraryOverlayView as a function that passes a dp value to homeDp.
 */
package com.melravia.app

private class HandleTapHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float) = view.homeDp(dp)
}
