/*
 * Wraps the activity's dismissImportSurface as a no-argument function for the removed-games view.
 */
package com.melravia.app

internal class RemovedGamesDismissReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.dismissImportSurface()
    }
}
