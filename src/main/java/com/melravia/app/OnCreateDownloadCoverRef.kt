/*
 * Binds a LibraryDemoActivity into a one-argument callback that forwards a game id string to
 * downloadCover.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateDownloadCoverRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "downloadCover",
    "downloadCover(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * Each call forwards the id directly to the activity; nothing is queued or cached here.
     */
    override fun invoke(gameId: String) = (receiver as LibraryDemoActivity).downloadCover(gameId)
}

internal fun onCreateDownloadCoverRef(receiver: LibraryDemoActivity): (String) -> Unit = OnCreateDownloadCoverRef(receiver) as (String) -> Unit
