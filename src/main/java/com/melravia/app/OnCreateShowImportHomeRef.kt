/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls its showImportHome.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateShowImportHomeRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "showImportHome", "showImportHome()V", 0),
    Function0<Any?> {
    /**
     * Invoking it has the same effect as the other showImportHome references bound to the same
     * activity.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).showImportHome()
}

internal fun onCreateShowImportHomeRef(receiver: LibraryDemoActivity): () -> Unit = OnCreateShowImportHomeRef(receiver) as () -> Unit
