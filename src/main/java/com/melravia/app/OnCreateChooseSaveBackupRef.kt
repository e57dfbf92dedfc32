/*
 * Binds a LibraryDemoActivity into a one-argument callback that hands a GameEntry to
 * chooseSaveBackupRestore.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateChooseSaveBackupRef(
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
    override fun invoke(game: GameEntry) = (receiver as LibraryDemoActivity).chooseSaveBackupRestore(game)
}

/**
 * Callers receive a plain (GameEntry) -> Unit; the cast only restates the Any? result as Unit.
 */
internal fun onCreateChooseSaveBackupRef(receiver: LibraryDemoActivity): (GameEntry) -> Unit = OnCreateChooseSaveBackupRef(receiver) as (GameEntry) -> Unit
