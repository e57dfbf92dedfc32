package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor "()V" must keep matching removeOptionalCore, which has no parameters and no return
 * value.
 */
private class OnCreateRemoveCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "removeOptionalCore", "removeOptionalCore()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as LibraryDemoActivity).removeOptionalCore()
}
