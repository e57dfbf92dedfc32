/*
 * Binds a LibraryDemoActivity into a no-argument callback that runs its dismissImportSurface.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ImportActionDismissRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "dismissImportSurface", "dismissImportSurface()V", 0),
    Function0<Any?> {
    /**
     * The base class stores the receiver untyped; the cast holds because the constructor only
     * accepts the activity.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).dismissImportSurface()
}

internal fun importActionDismissRef(receiver: LibraryDemoActivity): () -> Unit = ImportActionDismissRef(receiver) as () -> Unit
