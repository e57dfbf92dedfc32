/*
 * Turns a LibraryOverlayView into a function that returns homeDp for a given dp.
 */
package com.melravia.app

private class SearchCloseHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float) = view.homeDp(dp)
}
