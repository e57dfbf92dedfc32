/*
 * Holds one immutable snapshot of an orientation switch: its phase, the baseline, target, observed
 * and rollback orientations, surface and input flags, an optional deadline and a failure reason.
 */
package com.melravia.app

data class OrientationSwitchSnapshot(
    val phase: OrientationSwitchPhase = OrientationSwitchPhase.IDLE,
    val operationId: String? = null,
    val baseline: WindowOrientation? = null,
    val target: WindowOrientation? = null,
    val observed: WindowOrientation? = null,
    val surfaceReady: Boolean = false,
    val inputReleaseRequired: Boolean = false,
    val ownsRuntimePause: Boolean = false,
    val inputLocked: Boolean = false,
    val rollbackTarget: WindowOrientation? = null,
    val deadlineAt: Long? = null,
    val failureReason: String? = null,
) {
    /**
     * True only for COMMITTED, ROLLED_BACK and FAILED, so IDLE and every other phase count as
     * still open.
     */
    val terminal: Boolean
        get() = phase in setOf(
            OrientationSwitchPhase.COMMITTED,
            OrientationSwitchPhase.ROLLED_BACK,
            OrientationSwitchPhase.FAILED,
        )
}
