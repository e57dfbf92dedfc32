/*
 * Wraps a LibraryOverlayView as a function that returns homeDp for the given dp value.
 */
package com.melravia.app

private class SettingsDetailTapHomeDp(
    private val view: LibraryOverlayView,
) : (Float) -> Float {
    override fun invoke(dp: Float): Float = view.homeDp(dp)
}
