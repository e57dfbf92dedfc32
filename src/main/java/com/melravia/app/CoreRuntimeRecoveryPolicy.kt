/*
 * Decides whether an unfinished runtime session counts as an interruption and how repeated
 * interruptions limit later launches. A stored marker only counts if another process wrote it, it
 * is at most seven days old, and it names the same game and a state-compatible core. Interruptions
 * add up in a per-core failure window that blocks launches once it reaches three failures within a
 * day of the window's start.
 */
package com.melravia.app

/** Core-aware recovery policy for interrupted runtime sessions. */
internal object CoreRuntimeRecoveryPolicy {
    const val FAILURE_WINDOW_MILLIS: Long = 86_400_000L

    const val MARKER_MAX_AGE_MILLIS: Long = 604_800_000L

    const val MAX_FAILURES_IN_WINDOW: Int = 3

    fun matchingInterruptedMarker(
        marker: CoreRuntimeRecoveryMarker?,
        gameId: String,
        core: CoreBuildIdentity,
        currentProcessId: String,
        now: Long,
    ): CoreRuntimeRecoveryMarker? {
        // A marker owned by the current process belongs to a session that is still running here,
        // so it is never treated as interrupted.
        if (marker == null || marker.lease.ownerProcessId == currentProcessId) return null
        if (
            now < marker.lease.startedAt ||
            now - marker.lease.startedAt > MARKER_MAX_AGE_MILLIS
        ) {
            return null
        }
        if (
            marker.lease.gameId != gameId ||
            !marker.lease.core.isStateCompatibleWith(core)
        ) return null
        return marker
    }

    fun recordFailure(
        existing: CoreRuntimeFailureWindow?,
        core: CoreBuildIdentity,
        now: Long,
    ): CoreRuntimeFailureWindow {
        // Example: a window started at 0 with count 2 becomes count 3 for a failure at 86_400_000,
        // but a failure at 86_400_001 opens a fresh window with count 1.
        if (
            existing != null &&
            existing.core.isStateCompatibleWith(core) &&
            now >= existing.lastFailureAt &&
            now - existing.windowStartedAt <= FAILURE_WINDOW_MILLIS
        ) {
            return existing.copy(
                count = (existing.count + 1).coerceAtMost(MAX_FAILURES_IN_WINDOW),
                lastFailureAt = now,
            )
        }
        return CoreRuntimeFailureWindow(
            core = core,
            count = 1,
            windowStartedAt = now,
            lastFailureAt = now,
        )
    }

    fun decide(
        interruption: CoreRuntimeRecoveryMarker,
        failures: CoreRuntimeFailureWindow,
    ): CoreRuntimeRecoveryDecision {
        // Example: a count of 3 gives Blocked(3), while a count of 2 gives RecommendColdStart(2).
        if (failures.count >= MAX_FAILURES_IN_WINDOW) {
            return CoreRuntimeRecoveryDecision.Blocked(failures.count)
        }
        return CoreRuntimeRecoveryDecision.RecommendColdStart(
            interruptionCount = failures.count,
            hadStableFrame = interruption.firstStableFrameAt != null,
        )
    }

    /**
     * Uses the same conditions under which recordFailure extends a window, plus the count
     * threshold, so an expired or incompatible window never blocks.
     */
    fun isBlocked(
        failures: CoreRuntimeFailureWindow?,
        core: CoreBuildIdentity,
        now: Long,
    ): Boolean =
        failures != null &&
            failures.core.isStateCompatibleWith(core) &&
            now >= failures.lastFailureAt &&
            now - failures.windowStartedAt <= FAILURE_WINDOW_MILLIS &&
            failures.count >= MAX_FAILURES_IN_WINDOW

    fun buildKey(core: CoreBuildIdentity): String =
        CoreOptionBuildNamespace.key(core).lowercase()
}
