/*
 * Wraps the activity's dismissImportSurface as a no-argument function for the import home.
 */
package com.melravia.app

internal class ImportHomeDismissReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.dismissImportSurface()
    }
}
