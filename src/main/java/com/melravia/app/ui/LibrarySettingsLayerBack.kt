/*
 * Invokes the settings panel's back method as a no-argument function object.
 */
package com.melravia.app.ui

internal class LibrarySettingsLayerBack(
	private val receiver: LibrarySettingsPanel,
) : Function0<Unit> {
	override fun invoke() {
		receiver.back()
	}
}
