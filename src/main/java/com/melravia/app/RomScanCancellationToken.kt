/*
 * Holds a scan-cancellation flag that is safe to read and set from any thread.
 */
package com.melravia.app

import java.util.concurrent.atomic.AtomicBoolean

class RomScanCancellationToken {
    private val cancelled = AtomicBoolean(false)
    val isCancelled: Boolean
        get() = cancelled.get()

    /**
     * Returns true only for the first call, because the compare-and-set fails once the flag is
     * already set.
     */
    fun cancel(): Boolean = cancelled.compareAndSet(false, true)
}
