/*
 * Binds a LibraryDemoRoot, not the activity, into a no-argument callback that calls its
 * refreshSettings.
 */
package com.melravia.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PanelRefreshSettingsRef(
    receiver: LibraryDemoRoot
) : FunctionReferenceImpl(0, receiver, LibraryDemoRoot::class.java, "refreshSettings", "refreshSettings()V", 0),
    Function0<Any?> {
    /**
     * The cast targets LibraryDemoRoot, matching the constructor's receiver type.
     */
    override fun invoke() = (receiver as LibraryDemoRoot).refreshSettings()
}

internal fun panelRefreshSettingsRef(receiver: LibraryDemoRoot): () -> Unit = PanelRefreshSettingsRef(receiver) as () -> Unit
