/*
 * Converts a RecentSessionHealthSnapshot to newline-separated key=value text and back. encode
 * always writes schema 2 with every key and turns null optionals into empty values. decode parses
 * the lines and selects the key set for the stated schema. It then rebuilds the snapshot through
 * the private Map readers at the bottom and rejects it if its update time is too far ahead of or
 * behind the supplied clock. Both directions enforce the same 8192-byte limit, and decode returns
 * null for malformed, unknown or stale input instead of throwing.
 */
package com.melravia.app

object RecentSessionHealthCodec {
    private const val CURRENT_SCHEMA_VERSION = 2
    /**
     * Five minutes in milliseconds; decode accepts an updatedAt at most this far ahead of now.
     */
    private const val MAX_CLOCK_SKEW_MILLIS = 300_000L

    private val V1_KEYS = linkedSetOf(
        "schema", "started", "updated", "ended",
        "runtimePhase", "launchMode", "firstFrame", "pauseReasons", "runtimeFailure",
        "coreId", "coreVersion", "coreSha256", "coreAbi",
        "rendererPath", "requestedFilter", "effectiveFilter",
        "surfaceWidth", "surfaceHeight", "viewportWidth", "viewportHeight", "rendererFailure",
        "audioState", "audioSourceRate", "audioOutputRate", "audioQueuedMillis", "audioDroppedFrames",
        "audioWrittenFrames", "audioPlayedFrames", "audioUnderruns", "audioWriteError",
        "lanEnabled", "lanRole", "lanSessionPhase", "lanDataPhase", "lanSentPackets",
        "lanReceivedPackets", "lanDroppedPackets", "lanInvalidPackets", "lanQueuedPackets",
        "lanQueuedBytes", "lanFailure"
    )

    /**
     * Schema 2 is schema 1 plus the two save keys; copying into a new LinkedHashSet leaves V1_KEYS
     * unchanged.
     */
    private val V2_KEYS = LinkedHashSet(V1_KEYS).apply {
        add("saveWriteState")
        add("saveFailure")
    }

    /**
     * Equal to V2_KEYS, since that is a superset of V1_KEYS; used only to reject unknown keys
     * while parsing, before the schema line has been read.
     */
    private val ALL_KEYS = V1_KEYS + V2_KEYS

    /**
     * Nullable fields become empty strings, which readOptional turns back into null. Pause reasons
     * are sorted and comma-joined, so {"user","focus"} always encodes as focus,user. The size
     * check counts UTF-8 bytes and throws IllegalArgumentException, unlike decode, which returns
     * null.
     */
    fun encode(value: RecentSessionHealthSnapshot): String = linkedMapOf(
        "schema" to CURRENT_SCHEMA_VERSION.toString(),
        "started" to value.sessionStartedAt.toString(),
        "updated" to value.updatedAt.toString(),
        "ended" to (value.endedAt?.toString() ?: ""),
        "runtimePhase" to value.runtimePhase,
        "launchMode" to value.launchMode,
        "firstFrame" to (value.firstStableFrameAt?.toString() ?: ""),
        "pauseReasons" to value.pauseReasons.sorted().joinToString(","),
        "runtimeFailure" to (value.runtimeFailureCode ?: ""),
        "coreId" to value.coreId,
        "coreVersion" to value.coreArtifactVersion,
        "coreSha256" to (value.coreBuildSha256 ?: ""),
        "coreAbi" to value.coreAbi,
        "rendererPath" to value.rendererPath,
        "requestedFilter" to value.requestedFilter,
        "effectiveFilter" to value.effectiveFilter,
        "surfaceWidth" to value.surfaceWidth.toString(),
        "surfaceHeight" to value.surfaceHeight.toString(),
        "viewportWidth" to value.viewportWidth.toString(),
        "viewportHeight" to value.viewportHeight.toString(),
        "rendererFailure" to value.rendererFailureReason,
        "audioState" to value.audioState,
        "audioSourceRate" to value.audioSourceRate.toString(),
        "audioOutputRate" to value.audioOutputRate.toString(),
        "audioQueuedMillis" to value.audioQueuedMillis.toString(),
        "audioDroppedFrames" to value.audioDroppedFrames.toString(),
        "audioWrittenFrames" to value.audioWrittenFrames.toString(),
        "audioPlayedFrames" to value.audioPlayedFrames.toString(),
        "audioUnderruns" to value.audioUnderruns.toString(),
        "audioWriteError" to value.audioWriteError.toString(),
        "lanEnabled" to value.lanEnabled.toString(),
        "lanRole" to (value.lanRole ?: ""),
        "lanSessionPhase" to value.lanSessionPhase,
        "lanDataPhase" to value.lanDataPhase,
        "lanSentPackets" to value.lanSentPackets.toString(),
        "lanReceivedPackets" to value.lanReceivedPackets.toString(),
        "lanDroppedPackets" to value.lanDroppedPackets.toString(),
        "lanInvalidPackets" to value.lanInvalidPackets.toString(),
        "lanQueuedPackets" to value.lanQueuedPackets.toString(),
        "lanQueuedBytes" to value.lanQueuedBytes.toString(),
        "lanFailure" to (value.lanFailureCode ?: ""),
        "saveWriteState" to value.saveWriteState,
        "saveFailure" to (value.saveFailureCode ?: "")
    ).entries.joinToString("\n") { "${it.key}=${it.value}" }.also {
        // Encoded form is capped at 8 KiB.
        require(it.toByteArray().size <= 8192)
    }

    /**
     * Everything runs inside runCatching, so a failed require, a missing key, a
     * NumberFormatException or an unsupported schema all yield null.
     */
    fun decode(encoded: String, now: Long = System.currentTimeMillis()): RecentSessionHealthSnapshot? = runCatching {
        require(encoded.toByteArray().size <= 8192)
        val map = linkedMapOf<String, String>()
        // Blank lines are skipped, so a trailing newline is accepted.
        encoded.lineSequence().filter { it.isNotBlank() }.forEach { line ->
            val separator = line.indexOf('=')
            // A missing '=' gives -1 and an empty key gives 0, and both are rejected; splitting at
            // the first '=' lets a value itself contain '='.
            require(separator > 0)
            val key = line.substring(0, separator)
            // Repeated keys fail rather than letting a later line overwrite an earlier one.
            require(key in ALL_KEYS && !map.containsKey(key))
            map[key] = line.substring(separator + 1)
        }
        val schema = map.getValue("schema").toInt()
        val expected = when (schema) {
            1 -> V1_KEYS
            2 -> V2_KEYS
            else -> error("Unsupported health schema")
        }
        // Set equality ignores order but needs the exact set: a schema-1 record carrying
        // saveWriteState, or a schema-2 record missing it, is rejected.
        require(map.keys == expected)

        // schemaVersion is always set to the current version, so a decoded schema-1 record comes
        // back as 2, with its absent save keys defaulting to NORMAL and null below.
        RecentSessionHealthSnapshot(
            schemaVersion = CURRENT_SCHEMA_VERSION,
            sessionStartedAt = map.getValue("started").toLong(),
            updatedAt = map.getValue("updated").toLong(),
            endedAt = map.readOptionalLong("ended"),
            runtimePhase = map.getValue("runtimePhase"), launchMode = map.getValue("launchMode"),
            firstStableFrameAt = map.readOptionalLong("firstFrame"),
            pauseReasons = map.readOptional("pauseReasons")?.split(',')?.toSet().orEmpty(),
            runtimeFailureCode = map.readOptional("runtimeFailure"),
            coreId = map.getValue("coreId"), coreArtifactVersion = map.getValue("coreVersion"),
            coreBuildSha256 = map.readOptional("coreSha256"), coreAbi = map.getValue("coreAbi"),
            rendererPath = map.getValue("rendererPath"), requestedFilter = map.getValue("requestedFilter"),
            effectiveFilter = map.getValue("effectiveFilter"), surfaceWidth = map.readInt("surfaceWidth"),
            surfaceHeight = map.readInt("surfaceHeight"), viewportWidth = map.readInt("viewportWidth"),
            viewportHeight = map.readInt("viewportHeight"), rendererFailureReason = map.getValue("rendererFailure"),
            audioState = map.getValue("audioState"), audioSourceRate = map.readInt("audioSourceRate"),
            audioOutputRate = map.readInt("audioOutputRate"), audioQueuedMillis = map.readLong("audioQueuedMillis"),
            audioDroppedFrames = map.readLong("audioDroppedFrames"), audioWrittenFrames = map.readLong("audioWrittenFrames"),
            audioPlayedFrames = map.readLong("audioPlayedFrames"), audioUnderruns = map.readInt("audioUnderruns"),
            audioWriteError = map.readBoolean("audioWriteError"), lanEnabled = map.readBoolean("lanEnabled"),
            lanRole = map.readOptional("lanRole"), lanSessionPhase = map.getValue("lanSessionPhase"),
            lanDataPhase = map.getValue("lanDataPhase"), lanSentPackets = map.readLong("lanSentPackets"),
            lanReceivedPackets = map.readLong("lanReceivedPackets"), lanDroppedPackets = map.readLong("lanDroppedPackets"),
            lanInvalidPackets = map.readLong("lanInvalidPackets"), lanQueuedPackets = map.readLong("lanQueuedPackets"),
            lanQueuedBytes = map.readLong("lanQueuedBytes"), lanFailureCode = map.readOptional("lanFailure"),
            saveWriteState = map["saveWriteState"] ?: "NORMAL",
            saveFailureCode = map["saveFailure"]?.ifEmpty { null }
        ).also {
            // With now = 1_000_000, updatedAt = 1_300_000 passes and 1_300_001 fails; the age
            // check below applies only when updatedAt is behind now.
            require(it.updatedAt <= now + MAX_CLOCK_SKEW_MILLIS)
            // Snapshots older than seven days are discarded.
            require(now <= it.updatedAt || now - it.updatedAt <= 604_800_000L)
        }
    }.getOrNull()

    /**
     * An empty string means absent, the inverse of encode's ?: "" mapping.
     */
    private fun Map<String, String>.readOptional(key: String): String? = getValue(key).ifEmpty { null }
    private fun Map<String, String>.readInt(key: String): Int = getValue(key).toInt()
    private fun Map<String, String>.readLong(key: String): Long = getValue(key).toLong()
    private fun Map<String, String>.readOptionalLong(key: String): Long? = readOptional(key)?.toLong()
    /**
     * Only the exact lowercase literals are accepted; TRUE or 1 throws, and decode then returns
     * null.
     */
    private fun Map<String, String>.readBoolean(key: String): Boolean = when (val value = getValue(key)) {
        "true" -> true; "false" -> false; else -> error("Invalid boolean: $value")
    }
}
