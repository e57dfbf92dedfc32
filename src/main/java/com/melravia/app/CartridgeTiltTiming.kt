/*
 * Holds the tilt controller's timing constants and decides staleness, waiting 1,000 ms instead of
 * 250 ms until a provider is chosen.
 */
package com.melravia.app

internal object CartridgeTiltTiming {
    const val WATCHDOG_MS = 100L
    const val STALE_MS = 250L
    const val STABLE_SECONDS = 0.35f
    const val RETURN_SECONDS = 1.6f

    fun stale(now: Long, lastSample: Long, hasProvider: Boolean) =
        now - lastSample >= if (hasProvider) STALE_MS else 1_000L
}
