/*
 * Holds shared progress for one backup task at a time, plus a one-shot request to show it.
 */
package com.melravia.app

internal object BackupTaskProgress {
    data class State(
        val id: Long = 0,
        val running: Boolean = false,
        val completed: Long = 0,
        val total: Long = 0,
        val failed: Boolean = false,
    ) {
        /**
         * Null until total is positive; completed 150 of 100 clamps to 100%, then caps at 99.
         */
        val percent: Int? get() = total.takeIf { it > 0 }?.let { done ->
            val clamped = completed.coerceIn(0, done)
            (clamped * 100 / done).toInt().coerceAtMost(99)
        }
    }

    @Volatile var state = State()
        private set
    private var showRequested = false

    @Synchronized
    fun start() {
        // Bumping the id tells runs apart, and counts and failure reset.
        state = State(state.id + 1, running = true)
        showRequested = true
    }

    @Synchronized fun showAgain() {
        if (state.running) showRequested = true
    }

    @Synchronized
    fun takeShowRequest(): Boolean = state.running && showRequested.also { showRequested = false }

    @Synchronized
    fun update(done: Long, total: Long) {
        if (state.running) state = state.copy(completed = done, total = total)
    }

    fun finish(failed: Boolean = false) {
        synchronized(this) { state = state.copy(running = false, failed = failed) }
    }
}
