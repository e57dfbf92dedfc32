/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls its
 * requestSaveFailureNoticeCheck whenever invoked.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnResumeSaveFailureCheckRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    0,
    receiver,
    LibraryDemoActivity::class.java,
    "requestSaveFailureNoticeCheck",
    "requestSaveFailureNoticeCheck()V",
    0
),
    Function0<Any?> {
    /**
     * The receiver cast cannot fail, since the constructor accepts only the activity.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).requestSaveFailureNoticeCheck()
}

internal fun onResumeSaveFailureCheckRef(receiver: LibraryDemoActivity): () -> Unit = OnResumeSaveFailureCheckRef(receiver) as () -> Unit
