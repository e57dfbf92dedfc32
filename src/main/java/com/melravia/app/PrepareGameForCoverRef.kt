/*
 * Binds a LibraryDemoActivity into a function that passes a GameEntry to prepareGameForCover and
 * returns the GameEntry it yields.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class PrepareGameForCoverRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(1, receiver, LibraryDemoActivity::class.java, "prepareGameForCover", "prepareGameForCover(Lcom/melravia/app/GameEntry;)Lcom/melravia/app/GameEntry;", 0),
    Function1<GameEntry, Any?> {
    /**
     * Unlike the Unit callbacks, the result is returned, matching the signature's GameEntry return
     * type.
     */
    override fun invoke(game: GameEntry): GameEntry = (receiver as LibraryDemoActivity).prepareGameForCover(game)
}

internal fun prepareGameForCoverRef(receiver: LibraryDemoActivity): (GameEntry) -> GameEntry = PrepareGameForCoverRef(receiver) as (GameEntry) -> GameEntry
