/*
 * Wraps the activity's chooseRomFolder as a no-argument function for the empty-import screen.
 */
package com.melravia.app

internal class EmptyImportChooseRomFolderReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.chooseRomFolder()
    }
}
