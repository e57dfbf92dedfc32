/*
 * Binds a LibraryDemoActivity into a one-argument callback that calls chooseSaveExport with the
 * given GameEntry.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

private class OnCreateChooseSaveExportRef(
    receiver: LibraryDemoActivity
) : AdaptedFunctionReference(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "chooseSaveExport",
    "chooseSaveExport(Lcom/melravia/app/GameEntry;Z)V",
    0
),
    Function1<GameEntry, Any?> {
    // The flag argument keeps its default value.
    override fun invoke(game: GameEntry) = (receiver as LibraryDemoActivity).chooseSaveExport(game)
}

internal fun onCreateChooseSaveExportRef(receiver: LibraryDemoActivity): (GameEntry) -> Unit = OnCreateChooseSaveExportRef(receiver) as (GameEntry) -> Unit
