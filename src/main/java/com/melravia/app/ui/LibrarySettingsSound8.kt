package com.melravia.app.ui

internal class LibrarySettingsSound8(
	private val receiver: LibrarySettingsPanel,
) : Function1<Boolean, Unit> {
	/**
	 * Passes the boolean to the panel's result handler unchanged.
	 */
	override fun invoke(p1: Boolean) {
		receiver.result(p1)
	}
}
