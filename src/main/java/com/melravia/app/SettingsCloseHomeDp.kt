/*
 * Adapts a LibraryOverlayView into a function that forwards each dp value to homeDp.
 */
package com.melravia.app

private class SettingsCloseHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float) = view.homeDp(dp)
}
