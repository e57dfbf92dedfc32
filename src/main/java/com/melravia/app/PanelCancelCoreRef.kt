/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls its
 * cancelOptionalCoreInstall.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PanelCancelCoreRef(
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

internal fun panelCancelCoreRef(receiver: LibraryDemoActivity): () -> Unit = PanelCancelCoreRef(receiver) as () -> Unit
