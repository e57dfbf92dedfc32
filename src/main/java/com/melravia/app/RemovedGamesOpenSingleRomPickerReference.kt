/*
 * Wraps the activity's openSingleRomPicker as a no-argument function for the removed-games view.
 */
package com.melravia.app

internal class RemovedGamesOpenSingleRomPickerReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.openSingleRomPicker()
    }
}
