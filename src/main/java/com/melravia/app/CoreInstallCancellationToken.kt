/*
 * One-shot cancellation flag that moves from open to either cancelled or closed, only by
 * compare-and-set. Listeners added while open run once on cancel, with exceptions swallowed. A
 * listener added after cancellation runs at once.
 */
package com.melravia.app

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class CoreInstallCancellationToken {
    private val state = AtomicInteger(OPEN)
    private val cancellationListeners = CopyOnWriteArrayList<() -> Unit>()

    val isCancelled: Boolean get() = state.get() == CANCELLED

    val acceptsCancellation: Boolean get() = state.get() == OPEN

    fun onCancellation(listener: () -> Unit): () -> Unit {
        if (isCancelled) {
            runCatching(listener)
            return {}
        }
        cancellationListeners.add(listener)
        // A cancel may slip in between the check and the add; whichever side removes the listener
        // first runs it, so it fires once.
        if (isCancelled && cancellationListeners.remove(listener)) {
            runCatching(listener)
        }
        return { cancellationListeners.remove(listener) }
    }

    fun cancel(): Boolean {
        if (!state.compareAndSet(OPEN, CANCELLED)) return false
        cancellationListeners.forEach { listener ->
            if (cancellationListeners.remove(listener)) runCatching(listener)
        }
        return true
    }

    /**
     * After closing, cancel returns false and isCancelled stays false for good.
     */
    fun closeCancellationWindow(): Boolean = state.compareAndSet(OPEN, CLOSED)

    @Throws(CoreInstallCancelledException::class)
    fun throwIfCancelled() {
        if (isCancelled) throw CoreInstallCancelledException()
    }

    private companion object {
        const val OPEN = 0
        const val CANCELLED = 1
        const val CLOSED = 2
    }
}
