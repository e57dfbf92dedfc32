/*
 * Binds a LibraryDemoActivity into a no-argument callback that calls its openControllerSettings
 * each time it runs.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateOpenControllerSettingsRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    0,
    receiver,
    LibraryDemoActivity::class.java,
    "openControllerSettings",
    "openControllerSettings()V",
    0
),
    Function0<Any?> {
    override fun invoke() = (receiver as LibraryDemoActivity).openControllerSettings()
}

internal fun onCreateOpenControllerSettingsRef(receiver: LibraryDemoActivity): () -> Unit = OnCreateOpenControllerSettingsRef(receiver) as () -> Unit
