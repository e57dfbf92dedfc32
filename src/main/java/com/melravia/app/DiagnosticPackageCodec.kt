/*
 * Packs a diagnostic snapshot and a redacted log into a small zip archive with a checksummed
 * manifest, and unpacks and verifies such archives. encode builds the snapshot JSON by hand,
 * sanitizes the log through DiagnosticRedactor, records the size and sha256() digest of each, and
 * writes the manifest, snapshot and log entries in that order. decode accepts only those three
 * entries, each under a size cap, and reads the manifest back with regexes. It returns content
 * only when the schema, content policy, sizes and digests all match. manifestJson and
 * parseManifest form a pair: the parser only understands the flat number and string fields the
 * writer emits.
 */
package com.melravia.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object DiagnosticPackageCodec {
    const val FILE_EXTENSION = ".melravia-diagnostics"
    /**
     * Whole-archive cap of 131072 bytes. encode enforces it on its output and decode on its input,
     * so any package this object writes passes decode's first size check.
     */
    const val MAX_PACKAGE_BYTES = 128 * 1024

    /**
     * Per-entry cap of 65536 bytes on uncompressed content. encode checks it before zipping, and
     * decode counts while inflating, so a small compressed entry cannot expand past it.
     */
    private const val MAX_ENTRY_BYTES = 64 * 1024
    private const val MANIFEST_ENTRY = "manifest.json"
    private const val SNAPSHOT_ENTRY = "diagnostics.json"
    private const val LOG_ENTRY = "recent.log"
    /**
     * Written into every manifest and required verbatim by decode, so changing this text makes all
     * earlier packages fail with "Unsupported diagnostic package".
     */
    private const val CONTENT_POLICY = "no-rom-save-state-cover-skin-or-path-content"

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun encode(
        snapshot: DiagnosticSnapshot,
        rawLog: String,
        sensitiveValues: Collection<String>
    ): ByteArray {
        val snapshotBytes = snapshotJson(snapshot).encodeToByteArray()
        val logBytes = DiagnosticRedactor.sanitizeLog(rawLog, sensitiveValues).encodeToByteArray()
        // Checked on the uncompressed bytes; if either entry is over 64 KiB this throws
        // IllegalArgumentException with no custom message, before any zip work.
        require(snapshotBytes.size <= MAX_ENTRY_BYTES && logBytes.size <= MAX_ENTRY_BYTES)
        // Sizes and digests describe exactly the bytes zipped below, so decode can compare them
        // without re-serializing; createdAt reuses the snapshot's generatedAt.
        val manifest = DiagnosticPackageManifest(
            schemaVersion = 1,
            createdAt = snapshot.generatedAt,
            snapshotSize = snapshotBytes.size,
            snapshotSha256 = snapshotBytes.sha256(),
            logSize = logBytes.size,
            logSha256 = logBytes.sha256(),
            contentPolicy = CONTENT_POLICY
        )
        val buffer = ByteArrayOutputStream()
        // The use block closes the ZipOutputStream, which finishes the archive; the buffer is read
        // only after the block, otherwise the bytes would be incomplete.
        ZipOutputStream(buffer).use { zip ->
            zip.writeEntry(MANIFEST_ENTRY, manifestJson(manifest).encodeToByteArray())
            zip.writeEntry(SNAPSHOT_ENTRY, snapshotBytes)
            zip.writeEntry(LOG_ENTRY, logBytes)
        }
        val bytes = buffer.toByteArray()
        // Here the limit applies to the compressed entries plus zip headers, not the raw sizes
        // checked earlier.
        require(bytes.size <= MAX_PACKAGE_BYTES) { "Diagnostic package is too large" }
        return bytes
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun decode(bytes: ByteArray): DiagnosticPackage {
        // Rejects empty or oversized input before any inflation is attempted.
        require(bytes.isNotEmpty() && bytes.size <= MAX_PACKAGE_BYTES) {
            "Diagnostic package is empty or too large"
        }
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Only the three known file names are allowed, and directory entries are refused,
                // so any extra entry aborts the whole decode.
                require(!entry.isDirectory && entry.name in setOf(MANIFEST_ENTRY, SNAPSHOT_ENTRY, LOG_ENTRY)) {
                    "Unknown diagnostic entry"
                }
                // A repeated name is refused rather than letting a later entry silently replace an
                // earlier one in the map.
                require('/' !in entry.name && '\\' !in entry.name && entry.name !in entries) {
                    "Unsafe or duplicate diagnostic entry"
                }
                // Reads the current entry fully, throwing once it passes 64 KiB.
                entries[entry.name] = zip.readBounded(MAX_ENTRY_BYTES)
                zip.closeEntry()
            }
        }
        // Together with the duplicate check this means the archive held exactly three entries, one
        // of each name.
        require(entries.keys == setOf(MANIFEST_ENTRY, SNAPSHOT_ENTRY, LOG_ENTRY)) {
            "Diagnostic package is incomplete"
        }
        // The manifest is parsed before the other entries are trusted, since its sizes and digests
        // drive the checks below.
        val manifest = parseManifest(entries.getValue(MANIFEST_ENTRY).decodeToString())
        require(
            manifest.schemaVersion == 1 &&
                manifest.contentPolicy == CONTENT_POLICY
        ) { "Unsupported diagnostic package" }
        val snapshotBytes = entries.getValue(SNAPSHOT_ENTRY)
        val logBytes = entries.getValue(LOG_ENTRY)
        // Size is compared before the digest; the digest comparison ignores letter case, so
        // strings differing only in case still match.
        require(
            snapshotBytes.size == manifest.snapshotSize &&
                snapshotBytes.sha256().equals(manifest.snapshotSha256, ignoreCase = true)
        ) { "Diagnostic snapshot checksum mismatch" }
        require(
            logBytes.size == manifest.logSize &&
                logBytes.sha256().equals(manifest.logSha256, ignoreCase = true)
        ) { "Diagnostic log checksum mismatch" }
        // The snapshot is handed back as raw JSON text; nothing here parses it.
        return DiagnosticPackage(
            manifest = manifest,
            snapshotJson = snapshotBytes.decodeToString(),
            recentLog = logBytes.decodeToString()
        )
    }

    /**
     * Keys are written in a fixed order. Strings go through escape, numbers and booleans are
     * appended raw, and absent nullable values become the literal null, e.g. a core with no build
     * digest yields "buildSha256":null.
     */
    private fun snapshotJson(value: DiagnosticSnapshot): String = buildString {
        append('{')
        append("\"schemaVersion\":").append(value.schemaVersion).append(',')
        append("\"appVersion\":\"").append(value.appVersion.escape()).append("\",")
        append("\"appVersionCode\":").append(value.appVersionCode).append(',')
        append("\"generatedAt\":").append(value.generatedAt).append(',')
        append("\"device\":{")
        append("\"manufacturer\":\"").append(value.manufacturer.escape()).append("\",")
        append("\"model\":\"").append(value.model.escape()).append("\",")
        append("\"androidRelease\":\"").append(value.androidRelease.escape()).append("\",")
        append("\"sdkInt\":").append(value.sdkInt).append(',')
        append("\"supportedAbis\":[")
        append(value.supportedAbis.joinToString(",") { "\"${it.escape()}\"" })
        append("]},")
        append("\"networkKind\":\"").append(value.networkKind.escape()).append("\",")
        append("\"library\":{")
        append("\"gameCount\":").append(value.gameCount).append(',')
        append("\"availableManaged\":").append(value.availableManagedGameCount).append(',')
        append("\"missingManaged\":").append(value.missingManagedGameCount).append(',')
        append("\"external\":").append(value.externalGameCount).append("},")
        append("\"installedSkinCount\":").append(value.installedSkinCount).append(',')
        append("\"preferences\":{")
        append("\"defaultGbaCoreId\":\"").append(value.defaultGbaCoreId.escape()).append("\",")
        append("\"experiencePreset\":\"").append(value.experiencePreset.escape()).append("\",")
        append("\"displayPreset\":\"").append(value.displayPreset.escape()).append("\",")
        append("\"displayMode\":\"").append(value.displayMode.escape()).append("\",")
        append("\"orientationPreference\":\"").append(value.orientationPreference.escape()).append("\",")
        append("\"hapticStrength\":\"").append(value.hapticStrength.escape()).append("\",")
        append("\"hideTouchWithController\":").append(value.hideTouchWithController).append("},")
        append("\"cores\":[")
        // A comma goes before every element except the first, so an empty core list yields [].
        value.cores.forEachIndexed { index, core ->
            if (index > 0) append(',')
            append('{')
            append("\"coreId\":\"").append(core.coreId.escape()).append("\",")
            append("\"artifactVersion\":\"").append(core.artifactVersion.escape()).append("\",")
            append("\"buildSha256\":")
                .append(core.buildSha256?.let { "\"${it.escape()}\"" } ?: "null").append(',')
            append("\"abi\":\"").append(core.abi.escape()).append("\",")
            append("\"installed\":").append(core.installed)
            append('}')
        }
        // One append closes the cores array and starts the next key.
        append("],\"recentSessionHealth\":")
        // appendRecentSessionHealth returns Unit, which is non-null, so the elvis branch runs only
        // when the session itself is null.
        value.recentSessionHealth?.let { session ->
            appendRecentSessionHealth(session)
        } ?: append("null")
        append(',')
        append("\"recentSessionAssessment\":")
        // The lambda's last call returns the StringBuilder, so here too "null" is written only
        // when the assessment is absent.
        value.recentSessionAssessment?.let { assessment ->
            append('{')
            // Enum constants are written by their name, so renaming a constant changes the
            // exported text.
            append("\"status\":\"").append(assessment.status.name.escape()).append("\",")
            append("\"primaryFailureDomain\":\"")
                .append(assessment.primaryFailureDomain.name.escape()).append("\",")
            append("\"reason\":\"").append(assessment.reason.name.escape()).append("\",")
            append("\"diagnosticExportRecommended\":")
                .append(assessment.diagnosticExportRecommended)
            append('}')
        } ?: append("null")
        append('}')
    }

    /**
     * Writes one session as flat fields followed by nested core, display, audio, lan and save
     * objects; the final "}}" closes both save and the session object.
     */
    private fun StringBuilder.appendRecentSessionHealth(
        session: RecentSessionHealthSnapshot
    ) {
        append('{')
        append("\"schemaVersion\":").append(session.schemaVersion).append(',')
        append("\"sessionStartedAt\":").append(session.sessionStartedAt)
            .append(",\"updatedAt\":").append(session.updatedAt).append(',')
        // endedAt is either appended as its raw value or as the bare word null, never quoted.
        append("\"endedAt\":").append(session.endedAt ?: "null").append(',')
        append("\"runtimePhase\":\"").append(session.runtimePhase.escape()).append("\",")
        append("\"launchMode\":\"").append(session.launchMode.escape()).append("\",")
        append("\"firstStableFrameAt\":")
            .append(session.firstStableFrameAt ?: "null").append(',')
        append("\"pauseReasons\":[")
        // Sorting makes the output independent of collection order: reasons b, a are written as
        // ["a","b"].
        append(session.pauseReasons.sorted().joinToString(",") { "\"${it.escape()}\"" })
        append("],")
        append("\"runtimeFailureCode\":")
            .append(session.runtimeFailureCode?.let { "\"${it.escape()}\"" } ?: "null").append(',')

        append("\"core\":{")
        append("\"coreId\":\"").append(session.coreId.escape()).append("\",")
        append("\"artifactVersion\":\"").append(session.coreArtifactVersion.escape()).append("\",")
        append("\"buildSha256\":")
            .append(session.coreBuildSha256?.let { "\"${it.escape()}\"" } ?: "null")
        append(",\"abi\":\"").append(session.coreAbi.escape()).append("\"},")

        append("\"display\":{")
        append("\"rendererPath\":\"").append(session.rendererPath.escape())
        append("\",\"requestedFilter\":\"").append(session.requestedFilter.escape())
        append("\",\"effectiveFilter\":\"").append(session.effectiveFilter.escape()).append("\",")
        append("\"surfaceWidth\":").append(session.surfaceWidth).append(',')
        append("\"surfaceHeight\":").append(session.surfaceHeight).append(',')
        append("\"viewportWidth\":").append(session.viewportWidth).append(',')
        append("\"viewportHeight\":").append(session.viewportHeight).append(',')
        append("\"failureReason\":\"").append(session.rendererFailureReason.escape()).append("\"},")

        append("\"audio\":{")
        append("\"state\":\"").append(session.audioState.escape()).append("\",")
        append("\"sourceRate\":").append(session.audioSourceRate).append(',')
        append("\"outputRate\":").append(session.audioOutputRate).append(',')
        append("\"queuedMillis\":").append(session.audioQueuedMillis).append(',')
        append("\"droppedFrames\":").append(session.audioDroppedFrames).append(',')
        append("\"writtenFrames\":").append(session.audioWrittenFrames).append(',')
        append("\"playedFrames\":").append(session.audioPlayedFrames).append(',')
        append("\"underruns\":").append(session.audioUnderruns).append(',')
        append("\"writeError\":").append(session.audioWriteError).append("},")

        append("\"lan\":{")
        append("\"enabled\":").append(session.lanEnabled).append(',')
        append("\"role\":").append(session.lanRole?.let { "\"${it.escape()}\"" } ?: "null").append(',')
        append("\"sessionPhase\":\"").append(session.lanSessionPhase.escape())
        append("\",\"dataPhase\":\"").append(session.lanDataPhase.escape()).append("\",")
        append("\"sentPackets\":").append(session.lanSentPackets).append(',')
        append("\"receivedPackets\":").append(session.lanReceivedPackets).append(',')
        append("\"droppedPackets\":").append(session.lanDroppedPackets).append(',')
        append("\"invalidPackets\":").append(session.lanInvalidPackets).append(',')
        append("\"queuedPackets\":").append(session.lanQueuedPackets).append(',')
        append("\"queuedBytes\":").append(session.lanQueuedBytes).append(',')
        append("\"failureCode\":").append(session.lanFailureCode?.let { "\"${it.escape()}\"" } ?: "null")
        append("},")

        append("\"save\":{")
        append("\"writeState\":\"").append(session.saveWriteState.escape()).append("\",")
        append("\"failureCode\":").append(session.saveFailureCode?.let { "\"${it.escape()}\"" } ?: "null")
        append("}}")
    }

    /**
     * Digests and policy are inserted unescaped; parseManifest's string matcher stops at the first
     * double quote, so these values must not contain one.
     */
    private fun manifestJson(value: DiagnosticPackageManifest): String =
        """{"schemaVersion":${value.schemaVersion},"createdAt":${value.createdAt},""" +
            """"snapshotSize":${value.snapshotSize},"snapshotSha256":"${value.snapshotSha256}",""" +
            """"logSize":${value.logSize},"logSha256":"${value.logSha256}",""" +
            """"contentPolicy":"${value.contentPolicy}"}"""

    private fun parseManifest(json: String): DiagnosticPackageManifest =
        DiagnosticPackageManifest(
            schemaVersion = json.long("schemaVersion").toInt(),
            createdAt = json.long("createdAt"),
            snapshotSize = json.long("snapshotSize").toInt(),
            snapshotSha256 = json.string("snapshotSha256"),
            logSize = json.long("logSize").toInt(),
            logSha256 = json.string("logSha256"),
            contentPolicy = json.string("contentPolicy")
        )

    /**
     * Finds the first quoted key followed by a colon and an optionally negative integer, e.g.
     * "logSize": 512 gives 512. A missing key or a number too long for Long throws
     * IllegalStateException through error.
     */
    private fun String.long(key: String): Long =
        Regex("\\\"${Regex.escape(key)}\\\"\\s*:\\s*(-?\\d+)")
            .find(this)?.groupValues?.get(1)?.toLongOrNull()
            ?: error("Invalid manifest field: $key")

    /**
     * Captures everything between the opening quote and the next double quote, with no handling of
     * escape sequences.
     */
    private fun String.string(key: String): String =
        Regex("\\\"${Regex.escape(key)}\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"")
            .find(this)?.groupValues?.get(1)
            ?: error("Invalid manifest field: $key")

    /**
     * Escapes backslash, double quote, newline, carriage return and tab; every other character
     * passes through unchanged, so a"b becomes a\"b.
     */
    private fun String.escape(): String = buildString {
        this@escape.forEach { character ->
            when (character) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(character)
            }
        }
    }

    @Throws(IOException::class)
    private fun ZipOutputStream.writeEntry(name: String, bytes: ByteArray) {
        // Each entry is opened, written and closed in turn, so entries appear in the order of the
        // calls in encode.
        putNextEntry(ZipEntry(name))
        write(bytes)
        closeEntry()
    }

    @Throws(IOException::class)
    private fun ZipInputStream.readBounded(maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var total = 0
        while (true) {
            val count = read(buffer)
            if (count < 0) return output.toByteArray()
            total += count
            require(total <= maxBytes) { "Diagnostic entry is too large" }
            output.write(buffer, 0, count)
        }
    }
}
