/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls removeOptionalCore on it.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateRemoveCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "removeOptionalCore", "removeOptionalCore()V", 0),
    Function0<Any?> {
    /**
     * The cast recovers the activity the base class stores untyped; it cannot fail.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).removeOptionalCore()
}

internal fun onCreateRemoveCoreRef(receiver: LibraryDemoActivity): () -> Unit = OnCreateRemoveCoreRef(receiver) as () -> Unit
