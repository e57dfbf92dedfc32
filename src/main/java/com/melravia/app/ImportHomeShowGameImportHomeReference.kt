/*
 * Wraps the activity's showGameImportHome as a no-argument function for the import home.
 */
package com.melravia.app

internal class ImportHomeShowGameImportHomeReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.showGameImportHome()
    }
}
