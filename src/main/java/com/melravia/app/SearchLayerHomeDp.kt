/*
 * Wraps a LibraryOverlayView so that calling it with dp returns the view's homeDp result.
 */
package com.melravia.app

private class SearchLayerHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float) = view.homeDp(dp)
}
