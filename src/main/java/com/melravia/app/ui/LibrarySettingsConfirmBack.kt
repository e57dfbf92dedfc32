/*
 * Calls the settings panel's back method when invoked as a no-argument callback.
 */
package com.melravia.app.ui

internal class LibrarySettingsConfirmBack(
	private val receiver: LibrarySettingsPanel,
) : Function0<Unit> {
	override fun invoke() {
		receiver.back()
	}
}
