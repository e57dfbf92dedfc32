package com.melravia.app

import kotlin.ranges.coerceAtLeast

/**
 * Tracks a pending library-content wait, bounded by an overall limit and by a
 * limit counted from when the host became ready.
 */
class LibraryContentReadiness {
    private var generation = 0L
    private var pending: Long? = null
    private var startedAt = 0L
    private var hostReadyAt: Long? = null
    private var timedOut = false

    /** After a timeout, [begin] fails until [retry] is called. */
    val hasTimedOut: Boolean
        get() = timedOut

    /** Starts a new wait, or returns the request that is already pending. */
    fun begin(nowMs: Long = 0L, hostReady: Boolean = false): Long {
        // A timed-out wait blocks new waits until [retry] clears the flag.
        check(!timedOut) { "Explicit retry is required after library timeout" }
        // Repeated calls share the pending request instead of starting another.
        pending?.let { return it }
        generation += 1
        pending = generation
        startedAt = nowMs
        hostReadyAt = if (hostReady) nowMs else null
        return generation
    }

    fun isPending(request: Long): Boolean = pending == request

    fun markHostReady(request: Long, nowMs: Long): Boolean {
        // Host readiness is taken once, only within MAX_WAIT_MS of the start; a clock earlier than
        // the start is rejected.
        if (!isPending(request) || hostReadyAt != null || nowMs - startedAt !in 0..<MAX_WAIT_MS) return false
        hostReadyAt = nowMs
        return true
    }

    fun remainingMs(request: Long, nowMs: Long): Long {
        if (!isPending(request)) return 0L
        val outerDeadline = startedAt + MAX_WAIT_MS
        // Started at 1000 and ready at 20000 gives host 35000 and outer 31000, so the deadline is
        // 31000.
        val hostDeadline = hostReadyAt?.plus(TIMEOUT_MS) ?: outerDeadline
        return (minOf(outerDeadline, hostDeadline) - nowMs).coerceAtLeast(0L)
    }

    fun onTimeout(request: Long): Boolean {
        if (!isPending(request)) return false
        clearWait()
        timedOut = true
        return true
    }

    fun cancel() {
        clearWait()
    }

    fun retry() {
        clearWait()
        timedOut = false
    }

    /**
     * `generation` is kept, so ids from earlier waits never match again.
     */
    private fun clearWait() {
        pending = null
        startedAt = 0L
        hostReadyAt = null
    }

    companion object {
        const val TIMEOUT_MS = 15_000L
        const val MAX_WAIT_MS = 30_000L
    }
}
