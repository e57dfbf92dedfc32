/*
 * Runs a pausable countdown for one numbered request: begin issues a new number and a full
 * timeout, pause banks the elapsed time, resume restarts the clock, and expire succeeds only for
 * the current number once nothing remains.
 */
package com.melravia.app

internal class LaunchPreparationDeadline {
    var request: Long? = null
        private set
    private var sequence = 0L
    private var remaining = TIMEOUT_MS
    private var startedAt: Long? = null

    fun begin(now: Long) {
        request = ++sequence
        remaining = TIMEOUT_MS
        startedAt = now
    }

    fun pause(now: Long) {
        val started = startedAt ?: return
        // A now earlier than started counts as zero elapsed, and remaining never drops below zero;
        // e.g. 4000 left, paused 1500 ms later, leaves 2500.
        remaining = (remaining - (now - started).coerceAtLeast(0L)).coerceAtLeast(0L)
        startedAt = null
    }

    fun resume(now: Long) {
        if (request != null && startedAt == null) startedAt = now
    }

    fun delay(now: Long): Long? {
        val started = startedAt ?: return null
        request ?: return null
        return (remaining - (now - started).coerceAtLeast(0L)).coerceAtLeast(0L)
    }

    fun expire(expected: Long, now: Long): Boolean {
        if (request != expected || delay(now) != 0L) return false
        cancel()
        return true
    }

    fun cancel() {
        request = null
        startedAt = null
    }

    companion object {
        const val TIMEOUT_MS = 4_000L
    }
}
