/*
 * Forwards each motion event to the settings panel's captureMotion and returns its Boolean result.
 */
package com.melravia.app.ui

import android.view.MotionEvent

internal class LibrarySettingsCaptureMotion(
	private val receiver: LibrarySettingsPanel,
) : Function1<MotionEvent, Boolean> {
	override fun invoke(event: MotionEvent): Boolean {
		return receiver.captureMotion(event)
	}
}
