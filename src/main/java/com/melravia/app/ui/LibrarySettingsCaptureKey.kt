/*
 * Forwards each key event to the settings panel's captureKey and returns its Boolean result.
 */
package com.melravia.app.ui

import android.view.KeyEvent

internal class LibrarySettingsCaptureKey(
	private val receiver: LibrarySettingsPanel,
) : Function1<KeyEvent, Boolean> {
	override fun invoke(event: KeyEvent): Boolean {
		return receiver.captureKey(event)
	}
}
