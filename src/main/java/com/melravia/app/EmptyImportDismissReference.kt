/*
 * Wraps the activity's dismissImportSurface as a no-argument function for the empty-import screen.
 */
package com.melravia.app

internal class EmptyImportDismissReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.dismissImportSurface()
    }
}
