/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls installOptionalCore on it.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PanelInstallCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "installOptionalCore", "installOptionalCore()V", 0),
    Function0<Any?> {
    /**
     * The cast recovers the activity the base class stores untyped.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).installOptionalCore()
}

internal fun panelInstallCoreRef(receiver: LibraryDemoActivity): () -> Unit = PanelInstallCoreRef(receiver) as () -> Unit
