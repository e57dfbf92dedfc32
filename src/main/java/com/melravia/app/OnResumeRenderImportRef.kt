/*
 * Binds a LibraryDemoActivity into a one-argument callback that passes an ImportOperation,
 * possibly null, to renderImportOperation.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnResumeRenderImportRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "renderImportOperation",
    "renderImportOperation(Lcom/melravia/app/ImportOperation;)V",
    0
),
    Function1<ImportOperation?, Any?> {
    /**
     * Null is forwarded as is; the JVM signature string carries no nullability, only the Kotlin
     * types do.
     */
    override fun invoke(operation: ImportOperation?) = (receiver as LibraryDemoActivity).renderImportOperation(operation)
}

internal fun onResumeRenderImportRef(receiver: LibraryDemoActivity): (ImportOperation?) -> Unit = OnResumeRenderImportRef(receiver) as (ImportOperation?) -> Unit
