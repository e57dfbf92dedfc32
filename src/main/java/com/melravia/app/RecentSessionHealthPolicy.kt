/*
 * Maps a decoded session health snapshot to one assessment by running a fixed sequence of checks,
 * where the first match returns. Runtime failures outrank save-write problems, which outrank the
 * open-session ownership check. Display, audio and LAN checks run only for snapshots that have an
 * endedAt. A snapshot passing every check is reported HEALTHY with NORMAL_END.
 */
package com.melravia.app

object RecentSessionHealthPolicy {
    /**
     * Audio counts as unstable at 1024 or more dropped frames or at least 3 underruns; for
     * example, 1023 dropped frames with 2 underruns still passes.
     */
    private const val AUDIO_DROPPED_FRAME_WARNING_THRESHOLD = 1024
    private const val AUDIO_UNDERRUN_WARNING_THRESHOLD = 3
    private const val LAN_DROPPED_PACKET_WARNING_THRESHOLD = 10

    fun assess(
        snapshot: RecentSessionHealthSnapshot,
        ownerProcessId: String?,
        currentProcessId: String
    ): RecentSessionHealthAssessment {
        // A blank current id throws IllegalArgumentException instead of being compared with the
        // owner.
        require(currentProcessId.isNotBlank())
        if (snapshot.runtimePhase == "FAILED" || snapshot.runtimeFailureCode != null) {
            return degraded(SessionHealthStatus.FAILED, SessionFailureDomain.RUNTIME, SessionHealthReason.RUNTIME_FAILURE)
        }
        if (snapshot.saveWriteState == "FROZEN") {
            return degraded(SessionHealthStatus.FAILED, SessionFailureDomain.SAVE, SessionHealthReason.SAVE_WRITE_FROZEN)
        }
        if (snapshot.saveWriteState == "RECOVERY_FAILED") {
            return degraded(
                status = SessionHealthStatus.FAILED,
                domain = SessionFailureDomain.SAVE,
                reason = SessionHealthReason.SAVE_RECOVERY_FAILED
            )
        }
        if (snapshot.saveWriteState == "RECOVERED") {
            return degraded(
                status = SessionHealthStatus.DEGRADED,
                domain = SessionFailureDomain.SAVE,
                reason = SessionHealthReason.SAVE_RECOVERED
            )
        }
        // A null endedAt is judged by ownership alone: a null owner gives UNKNOWN, an owner equal
        // to the caller gives ACTIVE, and any other owner gives INTERRUPTED.
        if (snapshot.endedAt == null) {
            val owner = ownerProcessId ?: return RecentSessionHealthAssessment(
                SessionHealthStatus.UNKNOWN,
                SessionFailureDomain.TERMINATION,
                SessionHealthReason.OWNER_UNKNOWN,
                false
            )
            return if (owner == currentProcessId) {
                RecentSessionHealthAssessment(SessionHealthStatus.ACTIVE, SessionFailureDomain.NONE, SessionHealthReason.ACTIVE_SESSION, false)
            } else {
                degraded(SessionHealthStatus.INTERRUPTED, SessionFailureDomain.TERMINATION, SessionHealthReason.OWNER_CHANGED_WITHOUT_END)
            }
        }
        // Software fallback is checked before rendererFailureReason, so a snapshot with both
        // reports DEGRADED, not FAILED.
        if (snapshot.rendererPath == "SOFTWARE_FALLBACK") {
            return degraded(SessionHealthStatus.DEGRADED, SessionFailureDomain.DISPLAY, SessionHealthReason.DISPLAY_FALLBACK)
        }
        if (snapshot.rendererFailureReason != "NONE") {
            return degraded(SessionHealthStatus.FAILED, SessionFailureDomain.DISPLAY, SessionHealthReason.DISPLAY_FAILURE)
        }
        if (snapshot.audioState == "FAILED" || snapshot.audioWriteError) {
            return degraded(SessionHealthStatus.FAILED, SessionFailureDomain.AUDIO, SessionHealthReason.AUDIO_FAILURE)
        }
        if (snapshot.audioDroppedFrames >= AUDIO_DROPPED_FRAME_WARNING_THRESHOLD ||
            snapshot.audioUnderruns >= AUDIO_UNDERRUN_WARNING_THRESHOLD
        ) {
            return degraded(SessionHealthStatus.DEGRADED, SessionFailureDomain.AUDIO, SessionHealthReason.AUDIO_INSTABILITY)
        }
        // LAN counters matter only when LAN is enabled; any invalid packet triggers this, while
        // dropped packets need at least 10.
        if (snapshot.lanEnabled &&
            (snapshot.lanFailureCode != null ||
                snapshot.lanSessionPhase in setOf("FAILED", "DISCONNECTED") ||
                snapshot.lanDataPhase == "FAILED" ||
                snapshot.lanDroppedPackets >= LAN_DROPPED_PACKET_WARNING_THRESHOLD ||
                snapshot.lanInvalidPackets > 0)
        ) {
            return degraded(SessionHealthStatus.DEGRADED, SessionFailureDomain.LAN, SessionHealthReason.LAN_FAILURE)
        }
        return RecentSessionHealthAssessment(SessionHealthStatus.HEALTHY, SessionFailureDomain.NONE, SessionHealthReason.NORMAL_END, false)
    }

    /**
     * Sets the last assessment field to true; the ACTIVE, UNKNOWN and HEALTHY results above pass
     * false.
     */
    private fun degraded(
        status: SessionHealthStatus,
        domain: SessionFailureDomain,
        reason: SessionHealthReason
    ) = RecentSessionHealthAssessment(status, domain, reason, true)
}
