/*
 * Passes the saved flag it receives straight to the settings panel's result method.
 */
package com.melravia.app.ui

internal class LibrarySettingsGameVolumeSaved(
	private val receiver: LibrarySettingsPanel,
) : Function1<Boolean, Unit> {
	override fun invoke(saved: Boolean) {
		receiver.result(saved)
	}
}
