/*
 * Wraps a LibraryOverlayView as a function that forwards a dp value to homeDp.
 */
package com.melravia.app

private class ModalCloseButtonHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float) = view.homeDp(dp)
}
