/*
 * Adapts the settings panel's backAbout call into a no-argument callback.
 */
package com.melravia.app.ui

internal class LibrarySettingsAboutBack(
	private val receiver: LibrarySettingsPanel,
) : Function0<Unit> {
	override fun invoke() {
		receiver.backAbout()
	}
}
