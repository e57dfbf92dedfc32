/*
 * Runs keyed jobs one at a time on a single worker, with previews ahead of other jobs and each
 * group in submission order. pending holds jobs not yet started. Whichever of run, prefer or close
 * removes a job first decides whether it runs or is discarded.
 */
package com.melravia.app.ui

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class CoverImageQueue : AutoCloseable {
    private inner class Work(
        val key: String,
        val preview: Boolean,
        val order: Long,
        val action: () -> Unit,
        val discarded: () -> Unit,
    ) : Runnable, Comparable<Work> {
        /**
         * false sorts before true, so preview jobs come first; sequence breaks ties in FIFO order.
         */
        override fun compareTo(other: Work): Int = (!preview).compareTo(!other.preview)
            .takeIf { it != 0 } ?: order.compareTo(other.order)

        override fun run() {
            // A job already dropped by prefer or close is no longer pending and is skipped.
            val execute = synchronized(this@CoverImageQueue) { pending.remove(this) }
            if (execute) action()
        }
    }

    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        PriorityBlockingQueue(),
    )
    private val pending = mutableListOf<Work>()
    private var sequence = 0L
    private var closed = false

    @Synchronized
    fun prefer(key: String) {
        // Only queued previews for other keys are dropped; a job already running is unaffected.
        pending.filter { it.preview && it.key != key }.forEach { work ->
            if (executor.remove(work)) {
                pending.remove(work)
                work.discarded()
            }
        }
    }

    @Synchronized
    fun execute(
        key: String,
        preview: Boolean,
        discarded: () -> Unit = {},
        action: () -> Unit,
    ) {
        if (closed) {
            discarded()
            return
        }
        if (preview) prefer(key)
        val work = Work(key, preview, sequence++, action, discarded)
        pending += work
        executor.execute(work)
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        executor.shutdownNow()
        pending.toList().forEach { it.discarded() }
        pending.clear()
    }
}
