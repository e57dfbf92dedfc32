package com.melravia.app

/**
 * Tracks whether the prepared game may be shown.
 * Gameplay stays held until a visible frame has been committed.
 */
class StartupPresentationGate {
    enum class Phase { PREPARING, REVEALING, VISIBLE, ABORTED }

    var phase: Phase = Phase.PREPARING
        private set

    val holdsGameplay: Boolean
        get() = phase != Phase.VISIBLE

    /**
     * Allowed from any phase, even VISIBLE; nothing leaves ABORTED, so gameplay stays held.
     */
    fun abort() {
        phase = Phase.ABORTED
    }

    /**
     * Only PREPARING moves on; any other phase returns false.
     */
    fun beginReveal(): Boolean {
        if (phase != Phase.PREPARING) return false
        phase = Phase.REVEALING
        return true
    }

    fun commitVisibleFrame(): Boolean {
        if (phase != Phase.REVEALING) return false
        phase = Phase.VISIBLE
        return true
    }
}
