/*
 * Binds a LibraryDemoActivity into a one-argument callback that hands a GameEntry to
 * chooseSaveBackupRestore.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class PanelChooseSaveBackupRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "chooseSaveBackupRestore",
    "chooseSaveBackupRestore(Lcom/melravia/app/GameEntry;)V",
    0
),
    Function1<GameEntry, Any?> {
    /**
     * The entry goes through unchanged; the receiver cast holds because the constructor takes only
     * the activity.
     */
    override fun invoke(game: GameEntry) = (receiver as LibraryDemoActivity).chooseSaveBackupRestore(game)
}

internal fun panelChooseSaveBackupRef(receiver: LibraryDemoActivity): (GameEntry) -> Unit = PanelChooseSaveBackupRef(receiver) as (GameEntry) -> Unit
