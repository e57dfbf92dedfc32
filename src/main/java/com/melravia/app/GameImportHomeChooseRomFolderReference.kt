/*
 * Wraps the activity's chooseRomFolder as a no-argument function for the game-import home.
 */
package com.melravia.app

internal class GameImportHomeChooseRomFolderReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.chooseRomFolder()
    }
}
