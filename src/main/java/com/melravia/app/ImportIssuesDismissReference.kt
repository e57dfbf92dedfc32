/*
 * Wraps the activity's dismissImportSurface as a no-argument function for the import-issues view.
 */
package com.melravia.app

internal class ImportIssuesDismissReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.dismissImportSurface()
    }
}
