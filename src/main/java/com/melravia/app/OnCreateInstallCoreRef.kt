/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls installOptionalCore on it.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateInstallCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "installOptionalCore", "installOptionalCore()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as LibraryDemoActivity).installOptionalCore()
}

/**
 * The cast only restates the Any? result as Unit; the object is unchanged.
 */
internal fun onCreateInstallCoreRef(receiver: LibraryDemoActivity): () -> Unit = OnCreateInstallCoreRef(receiver) as () -> Unit
