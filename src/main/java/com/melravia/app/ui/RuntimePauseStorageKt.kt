/*
 * Wraps a synchronous slot action into the callback-style save signature, reporting whether it
 * threw.
 */
@file:JvmName("RuntimePauseStorageKt")

package com.melravia.app.ui

internal inline fun legacySaveAdapter(
    crossinline action: (Int) -> Unit,
): (Int, (Boolean) -> Unit) -> Unit = { slot, complete ->
    complete(runCatching { action(slot) }.isSuccess)
}
