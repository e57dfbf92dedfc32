/*
 * Invokes the settings panel's closeLayer method as a no-argument function object.
 */
package com.melravia.app.ui

internal class LibrarySettingsLayerClose(
	private val receiver: LibrarySettingsPanel,
) : Function0<Unit> {
	override fun invoke() {
		receiver.closeLayer()
	}
}
