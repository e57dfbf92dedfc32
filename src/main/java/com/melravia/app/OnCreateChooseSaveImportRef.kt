/*
 * Binds a LibraryDemoActivity into a one-argument callback that forwards a GameEntry to
 * chooseSaveImport.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateChooseSaveImportRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "chooseSaveImport",
    "chooseSaveImport(Lcom/melravia/app/GameEntry;)V",
    0
),
    Function1<GameEntry, Any?> {
    /**
     * The entry goes through unchanged; the receiver cast holds because only an activity can be
     * passed to the constructor.
     */
    override fun invoke(game: GameEntry) = (receiver as LibraryDemoActivity).chooseSaveImport(game)
}

internal fun onCreateChooseSaveImportRef(receiver: LibraryDemoActivity): (GameEntry) -> Unit = OnCreateChooseSaveImportRef(receiver) as (GameEntry) -> Unit
