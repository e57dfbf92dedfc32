/*
 * Waits for a submission callback, then polls readback until it reports ready and calls onReady at
 * most once. start arms afterSubmission only once. Each false result schedules one retry, and the
 * flags stop overlapping reads and duplicate retries. shouldContinue is checked at every step;
 * once it returns false, finished latches and every pending callback returns without acting.
 */
package com.melravia.app

class LibraryPresentedBufferReadiness(
    private val shouldContinue: () -> Boolean,
    private val afterSubmission: ((() -> Unit) -> Unit),
    private val readback: ((Boolean) -> Unit) -> Unit,
    private val scheduleRetry: ((() -> Unit) -> Unit),
    private val onReady: () -> Unit,
) {
    private var started = false
    private var submitted = false
    private var reading = false
    private var retryScheduled = false
    private var finished = false

    fun start() {
        if (started || !current()) return
        started = true
        afterSubmission {
            if (!current() || submitted) return@afterSubmission
            submitted = true
            readBuffer()
        }
    }

    private fun current(): Boolean {
        if (finished) return false
        if (!shouldContinue()) {
            finished = true
            return false
        }
        return true
    }

    private fun readBuffer() {
        // At most one read or queued retry exists at any time, so repeated triggers cannot start
        // parallel readbacks.
        if (!current() || reading || retryScheduled) return
        reading = true
        readback { ready ->
            reading = false
            if (!current()) return@readback
            if (ready) {
                finished = true
                onReady()
            } else {
                retryScheduled = true
                scheduleRetry {
                    retryScheduled = false
                    readBuffer()
                }
            }
        }
    }
}
