/*
 * Runs a one-time shutdown on the given executor in a fixed order: save, stop, wait for the UI to
 * detach, release, then report to complete. A failing step does not prevent the later steps.
 */
package com.melravia.app

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class RuntimeShutdownSequence {
    private val started = AtomicBoolean(false)

    fun start(
        executor: Executor,
        save: () -> Unit,
        stop: () -> Unit,
        awaitUiDetached: () -> Unit,
        release: () -> Unit,
        complete: (Throwable?) -> Unit,
    ): Boolean {
        // Only the first call schedules the work. Later calls return false.
        if (!started.compareAndSet(false, true)) return false
        executor.execute {
            var failure: Throwable? = null
            failure = attempt(failure, save)
            failure = attempt(failure, stop)
            // Release is skipped when the UI never detaches.
            try { awaitUiDetached() } catch (error: Throwable) { complete(failure?.apply { addSuppressed(error) } ?: error); return@execute }
            // The first error becomes the reported one, and any later errors are attached to it as
            // suppressed.
            failure = attempt(failure, release)
            complete(failure)
        }
        return true
    }

    /**
     * For example, if save throws A and release throws B, the result is A with B suppressed. When
     * there is no earlier error, the new one is returned as is.
     */
    private fun attempt(previous: Throwable?, action: () -> Unit): Throwable? = try {
        action(); previous
    } catch (error: Throwable) {
        previous?.apply { addSuppressed(error) } ?: error
    }
}
