/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls its chooseRomFolder when
 * invoked.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateChooseRomFolderRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(0, receiver, LibraryDemoActivity::class.java, "chooseRomFolder", "chooseRomFolder()V", 0),
    Function0<Any?> {
    /**
     * The receiver cast cannot fail, because the constructor accepts only the activity.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).chooseRomFolder()
}

internal fun onCreateChooseRomFolderRef(receiver: LibraryDemoActivity): () -> Unit = OnCreateChooseRomFolderRef(receiver) as () -> Unit
