/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls removeOptionalCore on it.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PanelRemoveCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "removeOptionalCore", "removeOptionalCore()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as LibraryDemoActivity).removeOptionalCore()
}

/**
 * Callers see a plain () -> Unit; the cast only restates the return type.
 */
internal fun panelRemoveCoreRef(receiver: LibraryDemoActivity): () -> Unit = PanelRemoveCoreRef(receiver) as () -> Unit
