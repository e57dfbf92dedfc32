/*
 * Binds a LibraryDemoActivity into a one-argument callback that forwards a game id string to its
 * chooseCover.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateChooseCoverRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "chooseCover",
    "chooseCover(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    override fun invoke(gameId: String) = (receiver as LibraryDemoActivity).chooseCover(gameId)
}

internal fun onCreateChooseCoverRef(receiver: LibraryDemoActivity): (String) -> Unit = OnCreateChooseCoverRef(receiver) as (String) -> Unit
