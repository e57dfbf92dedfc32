/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls showImportHome on it.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenLocalCoverBatchShowImportHomeRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "showImportHome", "showImportHome()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as LibraryDemoActivity).showImportHome()
}

/**
 * The cast only restates the Any? result as Unit; the object is unchanged.
 */
internal fun openLocalCoverBatchShowImportHomeRef(receiver: LibraryDemoActivity): () -> Unit = OpenLocalCoverBatchShowImportHomeRef(receiver) as () -> Unit
