/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls cancelOptionalCoreInstall on
 * it.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateCancelCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    0,
    receiver,
    LibraryDemoActivity::class.java,
    "cancelOptionalCoreInstall",
    "cancelOptionalCoreInstall()V",
    0
),
    Function0<Any?> {
    override fun invoke() = (receiver as LibraryDemoActivity).cancelOptionalCoreInstall()
}

internal fun onCreateCancelCoreRef(receiver: LibraryDemoActivity): () -> Unit = OnCreateCancelCoreRef(receiver) as () -> Unit
