/*
 * Wraps the activity's openControllerSettings as a no-argument function object.
 */
package com.melravia.app

internal class OpenControllerSettingsReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.openControllerSettings()
    }
}
