/*
 * Keeps a snapshot of how the latest session went, covering runtime phase, core identity,
 * renderer, audio, LAN and save-write status, as one immutable value. Every check runs in the init
 * block when the value is built. Any field outside its allowed set, range or pattern makes require
 * throw IllegalArgumentException, so no instance with such values can exist. Fixed string sets,
 * numeric ceilings and regexes sit in the companion object. Three private helpers there apply
 * length and pattern rules to free-form strings.
 */
package com.melravia.app

/**
 * Bounded sampled health from the current or most recent session.
 *
 * The snapshot holds only structural values: phases, codes, sizes, rates and counters,
 * each checked against a fixed set or range on construction.
 */
data class RecentSessionHealthSnapshot(
    val schemaVersion: Int = 2,
    val sessionStartedAt: Long,
    val updatedAt: Long,
    val endedAt: Long? = null,
    val runtimePhase: String,
    val launchMode: String,
    val firstStableFrameAt: Long? = null,
    val pauseReasons: Set<String> = emptySet(),
    val runtimeFailureCode: String? = null,
    val coreId: String,
    val coreArtifactVersion: String,
    val coreBuildSha256: String? = null,
    val coreAbi: String,
    val rendererPath: String = "PENDING",
    val requestedFilter: String = "CLEAR_PIXELS",
    val effectiveFilter: String = "CLEAR_PIXELS",
    val surfaceWidth: Int = 0,
    val surfaceHeight: Int = 0,
    val viewportWidth: Int = 0,
    val viewportHeight: Int = 0,
    val rendererFailureReason: String = "NONE",
    val audioState: String = "PENDING",
    val audioSourceRate: Int = 0,
    val audioOutputRate: Int = 0,
    val audioQueuedMillis: Long = 0,
    val audioDroppedFrames: Long = 0,
    val audioWrittenFrames: Long = 0,
    val audioPlayedFrames: Long = 0,
    val audioUnderruns: Int = 0,
    val audioWriteError: Boolean = false,
    val lanEnabled: Boolean = false,
    val lanRole: String? = null,
    val lanSessionPhase: String = "OFF",
    val lanDataPhase: String = "IDLE",
    val lanSentPackets: Long = 0,
    val lanReceivedPackets: Long = 0,
    val lanDroppedPackets: Long = 0,
    val lanInvalidPackets: Long = 0,
    val lanQueuedPackets: Long = 0,
    val lanQueuedBytes: Long = 0,
    val lanFailureCode: String? = null,
    val saveWriteState: String = "NORMAL",
    val saveFailureCode: String? = null,
) {
    // Checks run top to bottom and the first failing require throws, so the exception names no
    // specific field.
    init {
        require(schemaVersion in 1..2)
        // Timestamps must be ordered, so sessionStartedAt = 1000 with updatedAt = 900 is rejected.
        require(sessionStartedAt >= 0 && updatedAt >= sessionStartedAt)
        // With start 1000 and update 5000, endedAt may be null or any value from 1000 to 5000
        // inclusive.
        require(endedAt == null || endedAt in sessionStartedAt..updatedAt)
        require(runtimePhase in RUNTIME_PHASES && launchMode in LAUNCH_MODES)
        require(firstStableFrameAt == null || firstStableFrameAt in sessionStartedAt..updatedAt)
        // Five reasons exist and a Set cannot hold duplicates, so the size bound only restates
        // that limit.
        require(pauseReasons.size <= 5 && pauseReasons.all { it in PAUSE_REASONS })
        requireSafeCode(runtimeFailureCode, 80)
        // coreId and coreAbi must be present, non-blank and start with a letter, so "x86_64"
        // passes and "64bit" fails.
        requireSafeToken(coreId, 64, required = true)
        requireSafeLabel(coreArtifactVersion, 128)
        // The match is case-insensitive, so uppercase and lowercase 64-character hex digests are
        // both accepted.
        require(coreBuildSha256 == null || SHA256.matches(coreBuildSha256))
        requireSafeToken(coreAbi, 64, required = true)
        require(rendererPath in RENDERER_PATHS)
        // Filter names are checked only for token shape, not against a fixed set as rendererPath
        // is.
        requireSafeToken(requestedFilter, 64, required = true)
        requireSafeToken(effectiveFilter, 64, required = true)
        require(rendererFailureReason in RENDERER_FAILURE_REASONS)
        // Zero is allowed and is the default, so a snapshot can exist before any surface size is
        // known.
        require(surfaceWidth in 0..MAX_DIMENSION && surfaceHeight in 0..MAX_DIMENSION)
        require(viewportWidth in 0..MAX_DIMENSION && viewportHeight in 0..MAX_DIMENSION)
        require(audioState in AUDIO_STATES)
        require(audioSourceRate in 0..MAX_SAMPLE_RATE && audioOutputRate in 0..MAX_SAMPLE_RATE)
        require(audioQueuedMillis in 0..MAX_QUEUE_MILLIS)
        // Frame and packet counters are capped at 10^18, below Long.MAX_VALUE of about 9.22 ×
        // 10^18.
        require(audioDroppedFrames in 0..MAX_COUNTER)
        require(audioWrittenFrames in 0..MAX_COUNTER)
        require(audioPlayedFrames in 0..MAX_COUNTER)
        // The Int counter ceiling of 10^9 stays below Int.MAX_VALUE of about 2.147 × 10^9.
        require(audioUnderruns in 0..MAX_INT_COUNTER)
        require(lanRole == null || lanRole in LAN_ROLES)
        require(lanSessionPhase in LAN_SESSION_PHASES && lanDataPhase in LAN_DATA_PHASES)
        require(lanSentPackets in 0..MAX_COUNTER)
        require(lanReceivedPackets in 0..MAX_COUNTER)
        require(lanDroppedPackets in 0..MAX_COUNTER)
        require(lanInvalidPackets in 0..MAX_COUNTER)
        require(lanQueuedPackets in 0..MAX_COUNTER)
        require(lanQueuedBytes in 0..MAX_COUNTER)
        requireSafeCode(lanFailureCode, 80)
        require(saveWriteState in SAVE_WRITE_STATES)
        // Beyond codes SaveFailureCodePolicy recognises, the single literal
        // "RECOVERY_UNDO_CLEAR_FAILED" is also accepted.
        require(saveFailureCode == null ||
            SaveFailureCodePolicy.isKnown(saveFailureCode) ||
            saveFailureCode == "RECOVERY_UNDO_CLEAR_FAILED")
        // Any state other than NORMAL needs a failure code, so FROZEN with a null code fails,
        // while NORMAL may still carry one.
        require(saveWriteState == "NORMAL" || saveFailureCode != null)
        // Schema version 1 predates save protection, so it only allows the normal write state.
        require(schemaVersion >= 2 ||
            (saveWriteState == "NORMAL" && saveFailureCode == null))
    }

    companion object {
        // Seven days.
        const val MAX_AGE_MILLIS: Long = 7L * 24 * 60 * 60 * 1000
        const val MAX_ENCODED_BYTES: Int = 8 * 1024

        private const val MAX_DIMENSION = 32_768
        private const val MAX_SAMPLE_RATE = 384_000
        private const val MAX_QUEUE_MILLIS = 60_000L
        /**
         * One quintillion, that is 10^18.
         */
        private const val MAX_COUNTER = 1_000_000_000_000_000L
        private const val MAX_INT_COUNTER = 1_000_000_000

        /**
         * Regex.matches requires the whole string to match, so a valid prefix followed by a space
         * still fails.
         */
        private val SAFE_TOKEN = Regex("""[A-Za-z][A-Za-z0-9._-]*""")
        private val SAFE_LABEL = Regex("""[A-Za-z0-9][A-Za-z0-9._ +()·-]*""")
        private val SAFE_CODE = Regex("""[A-Z][A-Z0-9_]*""")
        private val SHA256 = Regex("""(?i)[0-9a-f]{64}""")

        private val RUNTIME_PHASES = setOf(
            "IDLE", "PREFLIGHT", "STARTING", "RUNNING", "PAUSED", "BACKGROUND", "SUSPENDED", "STOPPING", "FAILED"
        )
        private val LAUNCH_MODES = setOf("CONTINUE", "COLD_START", "LOAD_STATE", "LAN")
        private val PAUSE_REASONS = setOf("USER", "LIFECYCLE", "SURFACE", "ORIENTATION_SWITCH", "LAN_DISCONNECT")
        private val RENDERER_PATHS = setOf("PENDING", "GPU", "SOFTWARE_FALLBACK")
        private val RENDERER_FAILURE_REASONS = setOf(
            "NONE", "EGL_DISPLAY", "EGL_CONFIG", "EGL_CONTEXT", "EGL_SURFACE",
            "SHADER_COMPILE", "PROGRAM_LINK", "SWAP_BUFFERS", "UNKNOWN"
        )
        private val AUDIO_STATES = setOf("PENDING", "READY", "FAILED")
        private val LAN_ROLES = setOf("HOST", "CLIENT")
        private val LAN_SESSION_PHASES = setOf(
            "OFF", "HOSTING", "DISCOVERING", "SELECTED", "PAIRING", "HANDSHAKING",
            "WAITING_READY", "STARTING", "IN_GAME", "DISCONNECTED", "FAILED", "CLOSED"
        )
        private val LAN_DATA_PHASES = setOf("IDLE", "STARTING", "CONNECTED", "FAILED", "CLOSED")
        private val SAVE_WRITE_STATES = setOf(
            "NORMAL",
            "FROZEN",
            "RECOVERY_FAILED",
            "RECOVERED"
        )

        /**
         * A required value must be non-blank first; otherwise null short-circuits the || and
         * passes, because && binds tighter.
         */
        private fun requireSafeToken(value: String?, maxLength: Int, required: Boolean = false) {
            if (required) require(!value.isNullOrBlank())
            require(value == null || value.length <= maxLength && SAFE_TOKEN.matches(value))
        }

        /**
         * Labels may contain spaces, plus signs, parentheses and the middle dot, but must start
         * with a letter or digit.
         */
        private fun requireSafeLabel(value: String, maxLength: Int) {
            require(value.isNotBlank() && value.length <= maxLength && SAFE_LABEL.matches(value))
        }

        /**
         * Null passes; "AUDIO_INIT" passes, while "audio" and "1ERR" fail the
         * uppercase-letter-first pattern.
         */
        private fun requireSafeCode(value: String?, maxLength: Int) {
            require(value == null || value.length <= maxLength && SAFE_CODE.matches(value))
        }
    }
}
