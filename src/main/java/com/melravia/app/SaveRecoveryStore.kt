/*
 * Copies a game's current session save into the recovery area as a "被替换" (replaced) entry before
 * it is overwritten. All of protect runs inside manager.exclusive. It first checks the save file,
 * its optional JSON manifest and its properties sidecar, then builds an Entry. Next it scans the
 * existing recovery directories for verified replacement copies of the same game from the last 30
 * days. If one holds the same content it stops; otherwise it commits the data and entry.properties
 * under a new directory.
 */
package com.melravia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

object SaveRecoveryStore {

    fun protect(root: File, game: String, name: String, romHash: String?, now: Long = System.currentTimeMillis()) {
        // The game id is put straight into paths, so it must be one plain segment; "." and ".."
        // pass the regex and are rejected separately.
        require(game.matches(Regex("[A-Za-z0-9._-]+")) && game != "." && game != "..")
        val manager = SaveManagementJournal(root)
        manager.exclusive {
            val relative = "sessions/$game/game.sav"
            val data = manager.target(relative)
            try {
                // Reading attributes without following links is used only to test for absence; if
                // there is no save there is nothing to protect, and any other I/O error
                // propagates.
                Files.readAttributes(
                    data.toPath(), BasicFileAttributes::class.java,
                    LinkOption.NOFOLLOW_LINKS,
                )
            } catch (e: NoSuchFileException) {
                return@exclusive
            }
            // Any failed require throws IllegalArgumentException before anything is written.
            require(data.isFile && data.length() in 1L..131_088L)
            val bytes = data.readBytes()
            require(GbaSaveImage.parse(bytes) != null)
            // This one hash is reused for the manifest check, the entry's content and the recheck
            // just before commit.
            val hash = SaveManagementJournal.digest(bytes)
            val manifestFile = manager.target("sessions/$game/game.sav.json")
            // The manifest is optional, but if present it must match game id, byte size and
            // checksum (hex compared case-insensitively), or protect aborts.
            val writtenAt = if (manifestFile.isFile) {
                require(manifestFile.length() <= 1_048_576L)
                val manifest = SaveRamManifestPolicy.decode(manifestFile.readBytes())
                require(
                    manifest.gameId == game && manifest.byteSize == bytes.size &&
                        manifest.checksumSha256.equals(hash, true),
                )
                manifest.writtenAt
            } else null
            val metaFile = manager.target("sessions/$game/game.sav.properties")
            require(!metaFile.exists() || metaFile.length() <= 1_048_576L)
            val metaSource = if (metaFile.isFile) SaveManagementJournal.properties(metaFile.readBytes()) else null
            val projection = SaveTimeMetadata.current(hash, writtenAt, metaSource)
            // The random id also names the recovery directory. The source label is always resolved
            // in Chinese, whatever the UI language.
            val entry = SaveManagementModel.Entry(
                id = UUID.randomUUID().toString(),
                game = game,
                kind = SaveManagementModel.Kind.SAV,
                time = projection.value,
                content = hash,
                source = UiResourceText.get(
                    com.melravia.app.R.string.save_recovery_before_snapshot,
                    UiLanguage.CHINESE,
                ),
                path = relative,
                romHash = romHash,
                gameName = name,
                size = bytes.size.toLong(),
                displayName = metaSource?.getProperty("displayName", "").orEmpty(),
                contentIdentity = SaveContentIdentity.of(bytes),
                timeOrigin = projection.origin,
                originLocation = SaveTimeMetadata.cleanSource(
                    metaSource?.getProperty("displaySource", "").orEmpty(),
                ),
            )
            // Recent replacement copies of this game whose stored bytes still verify.
            val verified = File(root, "save-management/recovery").listFiles().orEmpty()
                .filter { it.isDirectory }.mapNotNull f@{ dir ->
                    runCatching {
                        // Any failure for one directory, such as missing or oversized properties
                        // or an unparsable removedAt, drops that directory via runCatching instead
                        // of aborting.
                        val meta = manager.target("save-management/recovery/${dir.name}/entry.properties")
                        require(meta.length() in 1L..1_048_576L)
                        val metadata = SaveManagementJournal.properties(meta.readBytes())
                        val record = SaveManagementArchive.entry(metadata)
                        // The age window 0 until 2,592,000,000 ms is 30 days; a removedAt in the
                        // future gives a negative age and is skipped.
                        val at = metadata.getProperty("removedAt").toLong()
                        if (metadata.getProperty("reason") != "被替换" ||
                            record.game != game || record.kind != SaveManagementModel.Kind.SAV ||
                            now - at !in 0 until 2_592_000_000L
                        ) return@f null
                        val physical = manager.target("save-management/recovery/${dir.name}/data")
                        // The size is checked before reading, so a mismatched or oversized file is
                        // never loaded into memory.
                        if (physical.length() != record.size) return@f null
                        if (record.size !in 1L..131_088L) return@f null
                        val stored = physical.readBytes()
                        if (SaveManagementJournal.digest(stored) != record.content) return@f null
                        // Identity is rebuilt from the bytes on disk, so the match below compares
                        // real content, not stored metadata.
                        val restored = record.copy(
                            contentIdentity = SaveContentIdentity.of(stored),
                        )
                        SaveManagementModel.Removed(
                            restored,
                            metadata.getProperty("reason", "被替换"),
                            at,
                        )
                    }.getOrNull()
                }
            if (verified.any {
                    it.entry.issue.isEmpty() &&
                        SaveRecoveryPolicy.same(it.entry, entry)
                }) {
                return@exclusive
            }
            val target = "save-management/recovery/${entry.id}"
            // These are the same reason and removedAt keys the scan reads, so a later call within
            // 30 days sees this copy and skips it.
            val metadata = SaveManagementArchive.metadata(entry).apply {
                setProperty("reason", "被替换")
                setProperty("removedAt", now.toString())
            }
            val files = linkedMapOf(
                "$target/data" to bytes,
                "$target/entry.properties" to SaveManagementJournal.encode(metadata),
            )
            // If the live save changed since it was read, check throws IllegalStateException
            // rather than archiving stale bytes.
            check(SaveManagementJournal.hash(data) == hash)
            // The second map pairs each path with the hash of what is at that target now, before
            // the write.
            manager.commit(files, files.keys.associateWith { relPath -> SaveManagementJournal.hash(manager.target(relPath)) })
        }
    }
}
