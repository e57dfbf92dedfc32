/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls rollbackOptionalCore on it.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateRollbackCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "rollbackOptionalCore", "rollbackOptionalCore()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as LibraryDemoActivity).rollbackOptionalCore()
}

/**
 * Callers see a plain () -> Unit; the cast only restates the return type.
 */
internal fun onCreateRollbackCoreRef(receiver: LibraryDemoActivity): () -> Unit = OnCreateRollbackCoreRef(receiver) as () -> Unit
