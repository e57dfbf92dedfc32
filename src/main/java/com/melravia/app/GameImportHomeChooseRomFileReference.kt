/*
 * Wraps the activity's chooseRomFile as a no-argument function for the game-import home.
 */
package com.melravia.app

internal class GameImportHomeChooseRomFileReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.chooseRomFile()
    }
}
