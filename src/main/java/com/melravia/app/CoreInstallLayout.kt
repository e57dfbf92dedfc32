/*
 * Builds the file paths for a core's installed libraries under a root directory, and reads which
 * library is active. Paths are keyed by a checked core id and an artifact SHA-256: a generations
 * state file, an older single-hash marker file, an unhashed legacy library and one library per
 * hash. resolveActive and currentStateForCommit prefer the state file over the marker; inventory
 * builds on currentStateForCommit and treats every other hash-named library as an orphan, which
 * cleanupOrphans deletes. Every path builder calls safeCoreId, so a bad id throws
 * IllegalArgumentException.
 */
package com.melravia.app

import java.io.File
import java.io.IOException
import java.util.Locale

/** Conventional generational install layout; no native code is interpreted here. */
object CoreInstallLayout {
    fun stateFile(root: File, coreId: String): File =
        File(root, ".${safeCoreId(coreId)}.generations")

    fun markerFile(root: File, coreId: String): File =
        File(root, ".${safeCoreId(coreId)}.artifact-sha256")

    fun legacyFile(root: File, coreId: String): File =
        File(root, "${safeCoreId(coreId)}_libretro_android.so")

    /**
     * The hash is uppercased, so "ab…" and "AB…" map to the same file; a value that is not 64 hex
     * digits throws.
     */
    fun generationFile(root: File, coreId: String, artifactSha256: String): File =
        File(root, "${safeCoreId(coreId)}-${safeSha256(artifactSha256)}_libretro_android.so")

    /**
     * Once a state file exists, it alone decides the result. An unreadable or undecodable state
     * file gives null and never falls back to the marker.
     */
    fun resolveActive(
        root: File,
        coreId: String,
        expectedArtifactSha256: String? = null,
        isUsable: (File) -> Boolean
    ): File? {
        if (stateFile(root, coreId).isFile) {
            val state = readState(root, coreId) ?: return null
            val active = normalizeSha256(state.activeArtifactSha256)
            // The expected hash is normalized too, so the comparison ignores case, and an invalid
            // expected value throws.
            if (expectedArtifactSha256 != null && active != normalizeSha256(expectedArtifactSha256)) return null
            return generationFile(root, coreId, active).takeIf(isUsable)
        }
        val marker = markerFile(root, coreId).takeIf(File::isFile) ?: return null
        val ticket = marker.readText().trim()
        if (!isSha256(ticket)) return null
        if (expectedArtifactSha256 != null && !ticket.equals(expectedArtifactSha256, ignoreCase = true)) return null
        val generation = generationFile(root, coreId, ticket)
        // Order matters here: the hashed generation file wins, and the legacy file is used only
        // when the generation file fails isUsable.
        return listOf(generation, legacyFile(root, coreId)).firstOrNull(isUsable)
    }

    /**
     * Read errors become null through runCatching, so callers cannot tell a corrupt file from an
     * unreadable one.
     */
    fun readState(root: File, coreId: String): CoreGenerationState? = stateFile(root, coreId)
        .takeIf(File::isFile)
        ?.let { runCatching { it.readText() }.getOrNull() }
        ?.let(CoreGenerationState::decode)

    /**
     * With only a marker, this builds a state that holds just the marker's hash as active.
     */
    fun currentStateForCommit(root: File, coreId: String): CoreGenerationState? =
        when {
            stateFile(root, coreId).isFile -> readState(root, coreId)
            markerFile(root, coreId).isFile -> {
                val token = markerFile(root, coreId)
                    .let { runCatching { it.readText().trim() }.getOrNull() }
                    ?: return null
                if (!isSha256(token)) null else CoreGenerationState(normalizeSha256(token))
            }
            else -> null
        }

    @Throws(IOException::class)
    fun inventory(
        root: File,
        coreId: String,
        isUsable: (File) -> Boolean
    ): CoreGenerationInventory {
        // This is captured on its own because state can be non-null without a state file when it
        // came from the marker.
        val hasState = stateFile(root, coreId).isFile
        val state = currentStateForCommit(root, coreId)
        val active = state?.activeArtifactSha256
            ?.let { generationFile(root, coreId, it) }
            ?.takeIf(isUsable)
            ?: if (!hasState) state?.let { legacyFile(root, coreId).takeIf(isUsable) } else null
        val previous = state?.previousArtifactSha256
            ?.let { generationFile(root, coreId, it) }
            ?.takeIf(isUsable)
        // Paths are compared in canonical form so that differently written paths to one file
        // match. getCanonicalPath can throw IOException.
        val protected = listOfNotNull(active, previous).map(File::getCanonicalPath).toSet()
        // The legacy file never shows up here, because generationFiles matches only hash-named
        // libraries.
        val orphans = generationFiles(root, coreId).filterNot { it.canonicalPath in protected }
        return CoreGenerationInventory(state, active, previous, orphans)
    }

    @Throws(IOException::class)
    fun cleanupOrphans(
        root: File,
        coreId: String,
        isUsable: (File) -> Boolean
    ): CoreGenerationCleanupResult {
        val inventory = inventory(root, coreId, isUsable)
        // If a state or marker file exists but yields no state, active and previous are unknown
        // and every generation would look orphaned, so cleanup throws instead.
        require(
            (!stateFile(root, coreId).isFile && !markerFile(root, coreId).isFile) ||
                inventory.state != null
        ) { "核心代际状态损坏，拒绝自动清理" }
        var deleted = 0
        var failed = 0
        inventory.orphanFiles.forEach { orphan ->
            if (orphan.exists() && !orphan.delete()) failed += 1 else deleted += 1
        }
        return CoreGenerationCleanupResult(deleted, failed)
    }

    fun removalPlan(root: File, coreId: String): CoreRemovalPlan {
        val state = stateFile(root, coreId)
        val markers = listOf(markerFile(root, coreId))
        val candidates = buildList {
            addAll(generationFiles(root, coreId))
            add(legacyFile(root, coreId))
            add(File(root, ".${safeCoreId(coreId)}.download"))
            add(File(root, ".${safeCoreId(coreId)}.install"))
            // For core "abc", the state file name ".abc.generations" gives
            // "..abc.generations.tmp".
            add(File(root, ".${state.name}.tmp"))
        }
        return CoreRemovalPlan(state, markers, candidates.distinctBy(File::getAbsolutePath))
    }

    fun deactivatedState(): String = "version=1\nremoved=true\n"

    /**
     * A missing or unlistable root yields an empty list. The hash part may be in either case, and
     * sorting by name keeps the order fixed.
     */
    fun generationFiles(root: File, coreId: String): List<File> {
        val prefix = "${safeCoreId(coreId)}-"
        return root.listFiles().orEmpty().filter { file ->
            file.isFile &&
                file.name.startsWith(prefix) &&
                file.name.endsWith("_libretro_android.so") &&
                isSha256(file.name.removePrefix(prefix).removeSuffix("_libretro_android.so"))
        }.sortedBy(File::getName)
    }

    private fun safeCoreId(value: String): String {
        // Only lowercase letters, digits, "_" and "-" pass, so no separator or dot can steer a
        // name outside root.
        require(value.matches(Regex("[a-z0-9_-]+"))) { "核心 ID 不安全" }
        return value
    }

    private fun safeSha256(value: String) = normalizeSha256(value)

    internal fun normalizeSha256(value: String): String {
        // Locale.US keeps the uppercasing independent of the device locale.
        val normalized = value.trim().uppercase(Locale.US)
        require(isSha256(normalized)) { "核心 SHA-256 无效" }
        return normalized
    }

    internal fun isSha256(value: String) = value.trim().matches(Regex("[0-9A-Fa-f]{64}"))
}
