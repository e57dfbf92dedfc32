/*
 * Exposes a LibraryOverlayView's homeDp as a plain function from one dp value to another.
 */
package com.melravia.app

private class SettingsLayerHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float): Float = view.homeDp(dp)
}
