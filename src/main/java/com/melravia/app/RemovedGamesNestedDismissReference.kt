/*
 * Wraps the activity's dismissImportSurface as a no-argument function for a nested removed-games
 * view.
 */
package com.melravia.app

internal class RemovedGamesNestedDismissReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.dismissImportSurface()
    }
}
