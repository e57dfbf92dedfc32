package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to cancelOptionalCoreInstall on the bound activity and passes no arguments.
 */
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
    Function0<Unit> {
    override fun invoke() = (receiver as LibraryDemoActivity).cancelOptionalCoreInstall()
}
