/*
 * Moves legacy .sav files from one session directory into the canonical game.sav, its manifest and
 * a properties ledger, all under the journal's exclusive lock. prepare reads the ledger first. It
 * then takes one of three paths: mark the ledger resolved when canonical data already exists,
 * promote identical legacy saves to game.sav, or store each distinct save as a numbered managed
 * copy and leave the ledger pending. Every write goes through commit, which gives the journal the
 * changed paths relative to root and re-checks the legacy files.
 */
package com.melravia.app

import java.io.File
import java.util.Properties

/**
 * Migrates legacy `.sav` files of a session directory to the canonical `game.sav`.
 * Differing legacy saves are kept as managed copies and the migration stays pending.
 */
internal class LegacySaveRamMigration(
    private val root: File,
    private val directory: File,
    private val manifestFor: (ByteArray) -> ByteArray,
    private val canonicalReady: () -> Boolean,
    private val journal: SaveManagementJournal = SaveManagementJournal(root),
) {
    private val canonical = File(directory, "game.sav")
    private val manifest = File(directory, "game.sav.json")
    private val ledger = File(directory, "legacy-save-migration.properties")
    private val copies = File(directory, "managed-copies")

    init {
        // Only a direct child of root/sessions is accepted, with both paths resolved canonically
        // before comparing.
        require(directory.canonicalFile.parentFile == File(root, "sessions").canonicalFile)
    }

    /** Returns `true` while differing legacy saves leave the migration pending. */
    fun prepare(): Boolean = journal.exclusive {
        val canonicalReady = canonicalReady()
        val ledgerState = SaveFileRead.read(ledger)
        val ledgerHash = (ledgerState as? SaveFileRead.Present)?.bytes?.let { SaveManagementJournal.digest(it) }
        val status = when (ledgerState) {
            SaveFileRead.Absent -> Properties()
            is SaveFileRead.Failed -> {
                // When the canonical save is reported ready, an unreadable ledger ends prepare
                // with no migration; otherwise the read error propagates.
                if (canonicalReady) return@exclusive false
                throw ledgerState.error
            }
            is SaveFileRead.Present -> runCatching {
                SaveManagementJournal.properties(ledgerState.bytes).also {
                    // A status other than pending or resolved, including a missing one, counts as
                    // a corrupt ledger and takes the same path as an unreadable one.
                    require(it.getProperty("status") in listOf("pending", "resolved"))
                }
            }.getOrElse { error ->
                if (canonicalReady) return@exclusive false
                throw error
            }
        }
        val pendingStatus = status.getProperty("status") == "pending"
        val canonicalBlocksLegacy =
            SaveFileRead.read(canonical) !is SaveFileRead.Absent || SaveFileRead.read(manifest) !is SaveFileRead.Absent
        if (canonicalBlocksLegacy) {
            // The ledger is marked resolved only when the canonical save is ready and the ledger
            // already has a status or legacy files remain; status is changed in place before
            // encoding.
            if (canonicalReady && status.getProperty("status") != "resolved" &&
                (status.getProperty("status") != null || sourceFiles().isNotEmpty())
            ) commit(
                mapOf(relative(ledger) to SaveManagementJournal.encode(status.apply { setProperty("status", "resolved") })),
                expected = ledgerHash,
            )
            return@exclusive false
        }
        if (status.getProperty("status") == "resolved") return@exclusive false

        val sources = readSources()
        // With no legacy files left, the earlier pending state is reported unchanged.
        if (sources.isEmpty()) return@exclusive pendingStatus
        val sourceDigest = sources.joinToString("|") { "${it.name}:${it.hash}" }
        // Identical saves are promoted only before any pending state. Once differing saves have
        // been seen, the ledger stays pending even if the files later match.
        if (sources.all { it.bytes.contentEquals(sources.first().bytes) } && !pendingStatus) {
            commit(
                mapOf(
                    relative(canonical) to sources.first().bytes,
                    relative(manifest) to manifestFor(sources.first().bytes),
                    relative(ledger) to SaveManagementJournal.encode(
                        Properties().apply {
                            setProperty("status", "resolved")
                            setProperty("sources", sourceDigest)
                        },
                    ),
                ),
                sources = sources,
                expected = ledgerHash,
            )
            // Confirms that the committed canonical save holds the promoted bytes.
            check(canonical.readBytes().contentEquals(sources.first().bytes))
            return@exclusive false
        }

        val changes = linkedMapOf<String, ByteArray>()
        val next = Properties().apply {
            putAll(status)
            setProperty("status", "pending")
            setProperty("sources", sourceDigest)
        }
        // New ids continue after the highest positive number among managed-copy file names. For
        // example, 1.sav and 2.properties give 2, so the next copy is 3.
        var nextId = copies.listFiles().orEmpty()
            .mapNotNull { it.nameWithoutExtension.toIntOrNull()?.takeIf { it > 0 } }
            .maxOrNull() ?: 0
        sources.groupBy(Source::hash).forEach { (hash, matching) ->
            val key = "copy.$hash"
            // Saves with the same hash share one copy, and the ledger maps copy.<hash> to its id.
            val id = status.getProperty(key)?.toIntOrNull()?.takeIf { it > 0 }
            if (id != null) {
                val save = File(copies, "$id.sav")
                val metadata = File(copies, "$id.properties")
                // A recorded copy that no longer exists is not recreated.
                if (!save.exists() && !metadata.exists()) return@forEach
                val existing = (SaveFileRead.read(save) as? SaveFileRead.Present)?.bytes
                // An existing copy with matching bytes is kept; otherwise a new id is allocated
                // rather than overwriting the old copy.
                if (existing != null && existing.contentEquals(matching.first().bytes)) return@forEach
            }
            // Guards the increment against Int overflow.
            check(nextId < Int.MAX_VALUE)
            nextId += 1
            val metadata = Properties().apply {
                setProperty("time", "0")
                setProperty("source", matching.joinToString { it.name })
            }
            changes[relative(File(copies, "$nextId.sav"))] = matching.first().bytes
            changes[relative(File(copies, "$nextId.properties"))] = SaveManagementJournal.encode(metadata)
            next.setProperty(key, nextId.toString())
        }
        // Properties equality compares entries, so the ledger is rewritten only when copies were
        // added or the status or sources line changed.
        if (changes.isNotEmpty() || status != next) {
            changes[relative(ledger)] = SaveManagementJournal.encode(next)
            commit(changes, sources = sources, expected = ledgerHash)
        }
        true
    }

    /**
     * Sorting by name keeps the source order, the digest and the copy order stable; checkNotNull
     * fails if the directory cannot be listed.
     */
    private fun sourceFiles(): List<File> = checkNotNull(directory.listFiles())
        .filter { it.name.endsWith(".sav") && it.name != canonical.name && it.name != "sram-undo.sav" }
        .sortedBy(File::getName)

    /**
     * Allows at most 64 legacy files, each at most 131088 bytes and accepted by
     * GbaSaveImage.parse; a file that cannot be read fails the check instead.
     */
    private fun readSources(): List<Source> = sourceFiles()
        .also { require(it.size <= 64) }
        .map {
            require(it.length() <= 131088L)
            val state = SaveFileRead.read(it)
            check(state is SaveFileRead.Present)
            require(GbaSaveImage.parse(state.bytes) != null)
            Source(it.name, state.bytes, SaveManagementJournal.digest(state.bytes))
        }

    private fun commit(changes: Map<String, ByteArray?>, sources: List<Source>? = null, expected: String?) =
        journal.commit(changes, changes.keys.associateWith { key -> if (key == relative(ledger)) expected else null }) {
            if (sources != null) {
                val current = readSources()
                check(
                    current.size == sources.size &&
                        current.zip(sources).all { it.first.name == it.second.name && it.first.bytes.contentEquals(it.second.bytes) },
                )
            }
        }

    /** Path of [file] relative to [root], joined with `/`. */
    private fun relative(file: File): String = root.toPath().relativize(file.toPath()).joinToString("/")

    private data class Source(val name: String, val bytes: ByteArray, val hash: String)
}
