/*
 * Wraps the activity's showImportHome as a no-argument function for the game-import home.
 */
package com.melravia.app

internal class GameImportHomeShowImportHomeReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.showImportHome()
    }
}
