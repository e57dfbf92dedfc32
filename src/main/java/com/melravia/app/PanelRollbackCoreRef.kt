/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls its rollbackOptionalCore.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PanelRollbackCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "rollbackOptionalCore", "rollbackOptionalCore()V", 0),
    Function0<Any?> {
    /**
     * The cast recovers the activity the base class stores untyped; it cannot fail.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).rollbackOptionalCore()
}

internal fun panelRollbackCoreRef(receiver: LibraryDemoActivity): () -> Unit = PanelRollbackCoreRef(receiver) as () -> Unit
