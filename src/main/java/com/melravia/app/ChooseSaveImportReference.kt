/*
 * Wraps the activity's chooseSaveImport as a one-argument function taking a GameEntry.
 */
package com.melravia.app

internal class ChooseSaveImportReference(
    private val activity: LibraryDemoActivity,
) : Function1<GameEntry, Unit> {
    override fun invoke(game: GameEntry) {
        activity.chooseSaveImport(game)
    }
}
