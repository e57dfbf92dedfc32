package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as OnCreateInstallCoreRef, so update both if installOptionalCore is renamed.
 */
private class PanelInstallCoreRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "installOptionalCore", "installOptionalCore()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as LibraryDemoActivity).installOptionalCore()
}
