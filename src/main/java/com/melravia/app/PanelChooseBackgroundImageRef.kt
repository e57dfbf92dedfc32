/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls its chooseBackgroundImage
 * each time it runs.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PanelChooseBackgroundImageRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    0,
    receiver,
    LibraryDemoActivity::class.java,
    "chooseBackgroundImage",
    "chooseBackgroundImage()V",
    0
),
    Function0<Any?> {
    /**
     * The cast recovers the activity the base class stores untyped; it cannot fail.
     */
    override fun invoke() = (receiver as LibraryDemoActivity).chooseBackgroundImage()
}

internal fun panelChooseBackgroundImageRef(receiver: LibraryDemoActivity): () -> Unit = PanelChooseBackgroundImageRef(receiver) as () -> Unit
