/*
 * Coordinates one orientation change as a synchronized state machine, replacing an immutable
 * snapshot on every transition. Callers run prepare, then activate with the returned operation ID,
 * then report input release, surface availability and observed orientations, any of which may
 * settle the switch. Deadlines expire only when the caller polls checkTimeout: a first miss starts
 * a rollback to the baseline, a second fails the switch. Clock and ID generator are injectable so
 * tests can drive deadlines directly.
 */
package com.melravia.app

import java.util.UUID

class OrientationSwitchCoordinator(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val timeoutMs: Long = 5_000L,
) {
    // Volatile so readers outside the lock see the latest snapshot, while writes happen only
    // inside this class's synchronized methods.
    @Volatile
    var snapshot: OrientationSwitchSnapshot = OrientationSwitchSnapshot()
        private set

    init {
        require(timeoutMs > 0)
    }

    @Synchronized
    fun prepare(
        current: WindowOrientation,
        target: WindowOrientation,
        surfaceReady: Boolean,
    ): OrientationSwitchSnapshot {
        // Throws IllegalArgumentException unless the phase is IDLE, so a second prepare on this
        // coordinator fails.
        require(snapshot.phase == OrientationSwitchPhase.IDLE) {
            "Orientation transaction already exists"
        }
        // Already at the target, nothing needs to change, so it commits at once without generating
        // an operation ID or locking input.
        snapshot = if (current == target) {
            OrientationSwitchSnapshot(
                phase = OrientationSwitchPhase.COMMITTED,
                baseline = current,
                target = target,
                observed = current,
                surfaceReady = surfaceReady,
            )
        } else {
            OrientationSwitchSnapshot(
                phase = OrientationSwitchPhase.PREPARED,
                operationId = newId(),
                baseline = current,
                target = target,
                observed = current,
                surfaceReady = surfaceReady,
            )
        }
        return snapshot
    }

    @Synchronized
    fun activate(
        operationId: String = requireOperationId(),
    ): OrientationSwitchSnapshot {
        // The default argument reads the current ID and throws only when none exists; an explicit
        // stale ID fails here instead.
        requireOwner(operationId)
        require(snapshot.phase == OrientationSwitchPhase.PREPARED) {
            "Cannot activate from ${snapshot.phase}"
        }
        // Locks input and starts the deadline: with clock() at 1000 and the 5000 ms default,
        // deadlineAt becomes 6000.
        snapshot = snapshot.copy(
            phase = OrientationSwitchPhase.SWITCHING,
            inputReleaseRequired = true,
            inputLocked = true,
            rollbackTarget = snapshot.target,
            deadlineAt = clock() + timeoutMs,
            failureReason = null,
        )
        return snapshot
    }

    @Synchronized
    fun markInputsReleased(
        operationId: String = requireOperationId(),
    ): OrientationSwitchSnapshot {
        requireOwner(operationId)
        require(snapshot.phase in ACTIVE_PHASES) { "No active switch" }
        // Clearing this flag is one of the conditions settleIfReady needs before it can complete
        // anything.
        snapshot = snapshot.copy(inputReleaseRequired = false)
        return settleIfReady()
    }

    @Synchronized
    fun onSurfaceUnavailable(): OrientationSwitchSnapshot {
        if (snapshot.phase !in OBSERVING_PHASES) return snapshot
        // No settle attempt follows, since settling requires a ready surface.
        snapshot = snapshot.copy(surfaceReady = false)
        return snapshot
    }

    @Synchronized
    fun onSurfaceReady(): OrientationSwitchSnapshot {
        if (snapshot.phase !in OBSERVING_PHASES) return snapshot
        snapshot = snapshot.copy(surfaceReady = true)
        return settleIfReady()
    }

    @Synchronized
    fun onWindowObserved(orientation: WindowOrientation): OrientationSwitchSnapshot {
        // Seeing the target before activation commits directly with input never locked; any other
        // orientation while PREPARED leaves the snapshot unchanged, as PREPARED is not an active
        // phase.
        if (
            snapshot.phase == OrientationSwitchPhase.PREPARED &&
            orientation == snapshot.target
        ) {
            snapshot = snapshot.copy(
                phase = OrientationSwitchPhase.COMMITTED,
                observed = orientation,
                rollbackTarget = null,
            )
            return snapshot
        }
        if (snapshot.phase !in ACTIVE_PHASES) return snapshot
        snapshot = snapshot.copy(observed = orientation)
        return settleIfReady()
    }

    @Synchronized
    fun checkTimeout(now: Long = clock()): OrientationSwitchSnapshot {
        val deadline = snapshot.deadlineAt ?: return snapshot
        // Reaching the deadline counts as expired: deadlineAt 6000 and now 6000 trigger the
        // transition.
        if (now < deadline) return snapshot
        snapshot = when (snapshot.phase) {
            // Starts a rollback with a fresh window: now 6000 gives a new deadline of 11000.
            OrientationSwitchPhase.SWITCHING -> snapshot.copy(
                phase = OrientationSwitchPhase.ROLLING_BACK,
                rollbackTarget = snapshot.baseline,
                deadlineAt = now + timeoutMs,
                failureReason = "TARGET_TIMEOUT",
            )
            // A second timeout fails the switch and unlocks input.
            OrientationSwitchPhase.ROLLING_BACK -> snapshot.copy(
                phase = OrientationSwitchPhase.FAILED,
                inputLocked = false,
                rollbackTarget = snapshot.baseline,
                deadlineAt = null,
                failureReason = "ROLLBACK_TIMEOUT",
            )
            else -> snapshot
        }
        // If the window already reports the baseline, this settles straight into ROLLED_BACK,
        // keeping failureReason TARGET_TIMEOUT.
        return settleIfReady()
    }

    // Completes the switch or rollback once inputs are released, the surface is ready
    // and the observed orientation matches the expected one.
    private fun settleIfReady(): OrientationSwitchSnapshot {
        // Nothing completes while input release is pending or the surface is not ready.
        if (snapshot.inputReleaseRequired || !snapshot.surfaceReady) return snapshot
        snapshot = when {
            snapshot.phase == OrientationSwitchPhase.SWITCHING &&
                snapshot.observed == snapshot.target -> snapshot.copy(
                phase = OrientationSwitchPhase.COMMITTED,
                inputLocked = false,
                rollbackTarget = null,
                deadlineAt = null,
                failureReason = null,
            )
            // Unlike the commit branch, ROLLED_BACK keeps failureReason, so the timeout cause
            // stays visible.
            snapshot.phase == OrientationSwitchPhase.ROLLING_BACK &&
                snapshot.observed == snapshot.baseline -> snapshot.copy(
                phase = OrientationSwitchPhase.ROLLED_BACK,
                inputLocked = false,
                rollbackTarget = null,
                deadlineAt = null,
            )
            else -> snapshot
        }
        return snapshot
    }

    private fun requireOperationId(): String =
        requireNotNull(snapshot.operationId) { "No orientation operation" }

    private fun requireOwner(operationId: String) {
        require(snapshot.operationId == operationId) {
            "Operation does not own orientation transaction"
        }
    }

    companion object {
        private val ACTIVE_PHASES = setOf(
            OrientationSwitchPhase.SWITCHING,
            OrientationSwitchPhase.ROLLING_BACK,
        )
        /**
         * PREPARED is included so surface changes before activation are recorded.
         */
        private val OBSERVING_PHASES = ACTIVE_PHASES + OrientationSwitchPhase.PREPARED
    }
}
