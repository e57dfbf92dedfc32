package com.melravia.app

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID

class SaveManagementRepository(
    private val context: Context,
    private val clock: () -> Long = System::currentTimeMillis
) : SaveManagementModel.Storage {
    private val root: File = context.filesDir
    private val journal = SaveManagementJournal(root)
    private var catalogue: List<GameEntry> = emptyList()

    internal fun readBackupMaterial(material: ReadOnlyMaterial): ByteArray {
        check(material.readable && material.sha256 != null)
        // Backup reads are capped at 64 MiB, and size and hash must both match the recorded
        // values.
        val raw = readLimited(file(material.path), 64 * 1024 * 1024)
        check(raw.size.toLong() == material.size && SaveManagementJournal.digest(raw) == material.sha256)
        return raw
    }

    fun exportReadOnlyMaterial(material: ReadOnlyMaterial, output: OutputStream) {
        // Material without a game may come from any game in the catalogue.
        SaveManagementSessionGate.management(material.game?.let { listOf(it) } ?: catalogue.map { it.id }) {
            // The material must still be one of the current candidates with the same game and
            // category.
            val candidate = materialCandidates(material.game).firstOrNull {
                relative(it.file) == material.path && it.game == material.game &&
                        it.category == material.category
            }
            if (candidate == null || !material.readable || material.sha256 == null)
                throw IllegalStateException(UiStrings.get(context, R.string.save_source_changed))
            val source = file(material.path)
            if (source.length() != material.size || streamHash(source) !=
                material.sha256
            ) throw IllegalStateException(
                UiStrings.get(context, R.string.save_source_changed)
            )
            val digest = MessageDigest.getInstance("SHA-256")
            var exported = 0L
            output.use { stream ->
                source.inputStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer); if (count < 0) break
                        if (count == 0) continue
                        exported += count
                        // Stops as soon as the source grows past the recorded size instead of
                        // copying the rest.
                        if (exported > material.size) throw IllegalStateException(
                            UiStrings.get(
                                context,
                                R.string.save_export_source_changed
                            )
                        )
                        digest.update(buffer, 0, count)
                        stream.write(buffer, 0, count)
                    }
                    stream.flush()
                }
            }
            // Lowercase two-digit hex per byte, compared case-sensitively with the stored hash.
            val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // The copy is checked against the exported count and hash, and the source is hashed
            // again, so a change during the copy makes the export fail.
            if (exported != material.size || hash != material.sha256 ||
                source.length() != material.size || streamHash(source) != material.sha256
            ) throw IllegalStateException(
                UiStrings.get(context, R.string.save_export_source_changed)
            )
        }
    }

    fun exportReadOnlyMaterial(material: ReadOnlyMaterial): File {
        val directory = File(context.cacheDir, "save-material-export/${UUID.randomUUID()}")
        // The random name gives each export its own directory, so failure here means it could not
        // be created.
        check(directory.mkdirs())
        val output = File(
            directory, safe(
                material
                    .name
            )
        )
        try {
            exportReadOnlyMaterial(material, output.outputStream())
            check(output.length() == material.size && streamHash(output) == material.sha256)
            return output
        } catch (cause: Throwable) {
            // The directory is deleted after the file because an empty directory is required for
            // its deletion.
            output.delete()
            directory.delete()
            throw cause
        }
    }

    private fun migrateLegacyProtection() {
        val removed = snapshot().removed.toMutableList()
        // Busy games are skipped and picked up on a later run, since no marker is written for
        // them.
        for (game in catalogue.filterNot { SaveManagementSessionGate.busy(it.id) }) {
            val root = directory(game.id)
            val sram = File(root, "sram-backups").listFiles().orEmpty()
                .filter { it.isFile && it.extension == "sav" } +
                listOf(File(root, "sram-undo.sav")).filter { it.isFile }
            val states = File(root, "protection").listFiles().orEmpty()
                .filter { it.isFile && it.extension == "state" }
            for (candidate in sram + states) {
                val prior = relative(candidate)
                val priorSha = streamHash(file(prior))
                // Marks a legacy file that has already been moved into the recovery area.
                val marker = "save-management/migrated/${
                    SaveManagementJournal.digest((prior + priorSha).toByteArray())
                }"
                // The marker covers both path and content hash, so a file later rewritten at the
                // same path is migrated again.
                if (file(marker).exists()) continue
                val raw = readLimited(file(prior), 64 * 1024 * 1024)
                val entry = if (candidate in sram) {
                    // Unparseable saves get no marker and are retried on every run.
                    GbaSaveImage.parse(raw) ?: continue
                    SaveManagementModel.Entry(
                        UUID.randomUUID().toString(), game.id,
                        SaveManagementModel.Kind.SAV, 0, candidate.lastModified(), priorSha, null, null, prior,
                        null, null, game.sha256, game.displayTitle, raw.size,
                        candidate.name
                    )
                } else {
                    val reference = runCatching {
                        val metadata = File(candidate.parentFile, "${candidate.nameWithoutExtension}.json")
                        parseState(readLimited(file(relative(metadata)), 1024 * 1024))
                    }.getOrNull()
                    // A state is migrated only when its metadata matches the game, hash and size
                    // and names a core build.
                    if (reference == null || reference.gameId != game.id ||
                        !reference.checksumSha256.equals(priorSha, true) ||
                        reference.byteSize != raw.size.toLong() || reference.coreBuild == null
                    ) continue
                    SaveManagementModel.Entry(
                        UUID.randomUUID().toString(), game.id,
                        SaveManagementModel.Kind.MANUAL,
                        reference.slot ?: 1, reference.createdAt, priorSha, null, null, prior,
                        reference.coreBuild.coreId,
                        reference.copy(
                            snapshotKind = SaveAssetKind.MANUAL_STATE,
                            slot = reference.slot ?: 1
                        ), game.sha256, game.displayTitle, raw.size,
                        candidate.name
                    )
                }
                val recovery = "save-management/recovery/${entry.id}"
                val meta = SaveManagementArchive.metadata(entry)
                    .apply {
                        setProperty("reason", "被替换")
                        setProperty("removedAt", clock().toString())
                    }
                // A matching copy removed within the last 30 days is already kept for recovery.
                val retained = removed.any {
                    // A negative difference, from a wall clock set back, falls outside the range
                    // and never counts as retained.
                    clock() - it.at in 0 until 2_592_000_000L &&
                            it.entry.issue.isEmpty() &&
                            SaveRecoveryPolicy.same(it.entry, entry)
                }
                // The marker is written even when an existing copy is retained, so the file is not
                // revisited.
                val changes = linkedMapOf<String, ByteArray?>(marker to priorSha.toByteArray())
                if (!retained) {
                    changes["$recovery/data"] = raw
                    changes["$recovery/entry.properties"] = SaveManagementJournal.encode(meta)
                }
                SaveManagementSessionGate.management(listOf(game.id)) {
                    // The file was read outside the gate, so its hash is checked again before
                    // committing.
                    check(streamHash(file(prior)) == priorSha)
                    journal.commit(changes, changes.keys.associateWith { SaveManagementJournal.hash(file(it)) })
                }
                // Kept in the local list so later candidates in this run match against it.
                if (!retained) removed += SaveManagementModel.Removed(
                    entry, "被替换", clock()
                )
            }
        }
    }

    private fun expireRecovery() {
        val clocks = context.getSharedPreferences("save-recovery-clock", Context.MODE_PRIVATE)
        val now = clock()
        val elapsed = SystemClock.elapsedRealtime()
        // Where the boot count is unavailable, both sides read -1 and are treated as the same
        // boot.
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        if (clocks.contains("wall")) {
            val prior = clocks.getLong("wall", now)
            // After a reboot the elapsed time cannot be compared, so only the wall clock is checked.
            val reliable = if (boot == clocks.getInt("boot", boot)) SaveRecoveryPolicy.clockStable(
                prior, clocks.getLong("elapsed", elapsed), now,
                elapsed
            ) else now >= prior && now - prior < 2_592_000_000L
            // An untrusted clock skips expiry and leaves the stored baseline untouched, so a clock
            // jump cannot age out recovery copies.
            if (!reliable) return
        }
        // The new baseline is saved synchronously before any deletion, and a failed write stops
        // expiry.
        check(clocks.edit().putLong("wall", now).putLong("elapsed", elapsed).putInt("boot", boot).commit())
        val changes = linkedMapOf<String, ByteArray?>()
        File(root, "save-management/recovery").listFiles().orEmpty()
            .filter { it.isDirectory }
            .forEach { directory ->
                val meta = File(directory, "entry.properties")
                if (!meta.isFile) return@forEach
                val removedAt = runCatching {
                    SaveManagementJournal.properties(
                        readLimited(
                            file(relative(meta)),
                            1024 * 1024
                        )
                    ).getProperty("removedAt")?.toLongOrNull()
                }.getOrNull()
                val reason = runCatching {
                    SaveManagementJournal.properties(
                        readLimited(
                            file(relative(meta)),
                            1024 * 1024
                        )
                    ).getProperty("reason")
                }.getOrNull()
                // Entries with an unknown reason or a missing or negative removal time are kept.
                // Others expire 2,592,000,000 ms (30 days) after removal.
                if (reason !in listOf("已删除", "被替换") || removedAt == null || removedAt < 0 || clock() - removedAt < 2_592_000_000L) return@forEach
                // All three names are queued for removal, including a preview that may not exist.
                listOf("entry.properties", "data", "preview.png").forEach {
                    changes[relative(File(directory, it))] = null
                }
            }
        if (changes.isEmpty()) return
        journal.commit(changes, changes.keys.associateWith { SaveManagementJournal.hash(file(it)) })
    }

    companion object {
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
    }
}
