/*
 * Holds an immutable view of one session: its phase, launch request, identities, first stable
 * frame time, pause reasons and failure. The default values describe an idle session.
 */
package com.melravia.app

internal data class RuntimeSessionSnapshot(
    val phase: RuntimePhase = RuntimePhase.IDLE,
    val request: LaunchRequest? = null,
    val game: GameIdentity? = null,
    val core: CoreBuildIdentity? = null,
    val firstStableFrameAt: Long? = null,
    val pauseReasons: Set<PauseReason> = emptySet(),
    val failure: AppFailure? = null,
) {
    /**
     * PREFLIGHT and STOPPING count as active.
     */
    val active: Boolean get() = phase !in setOf(RuntimePhase.IDLE, RuntimePhase.FAILED)
    /**
     * This is true whenever any pause reason is held, whatever the phase says.
     */
    val paused: Boolean get() = pauseReasons.isNotEmpty() || phase in setOf(RuntimePhase.PAUSED, RuntimePhase.BACKGROUND, RuntimePhase.SUSPENDED)
}
