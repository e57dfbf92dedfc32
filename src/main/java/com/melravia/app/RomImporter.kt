/*
 * Imports one GBA ROM from a content URI into managed storage under filesDir/roms/GBA. The source
 * is streamed into a hidden temporary file, or a ZIP is first copied and its single ROM extracted
 * into that file, while a SHA-256 is computed; the GBA header is then checked. Under the commit
 * journal's file lock, the hash is matched against active, removed and excluded library entries.
 * The result is to reuse an intact managed copy, restore a removed game, migrate an unmanaged
 * entry, or add a new one. Once the journal is handed the staged file, it owns it; until then the
 * finally block deletes it.
 */
package com.melravia.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.UUID

/**
 * The phase callback receives progress markers ("ROM_COPYING", "ROM_STAGED") and is also passed on
 * to the commit journal.
 */
class RomImporter(
    private val context: Context,
    private val library: GameLibrary,
    private val gbaDatabase: GbaGameDatabase,
    private val phase: (String) -> Unit = {},
) {
    // Both return paths in import set sourceRemoved to false. duplicate is true for a reused
    // managed copy and for a migrated entry.
    data class ImportResult(
        val game: GameEntry,
        val duplicate: Boolean,
        val sourceRemoved: Boolean,
        val migrated: Boolean = false,
        val outcome: SingleImportOutcome = SingleImportOutcome.ADDED,
        val historicalIdentityUnavailable: Boolean = false,
        val sourceName: String = "",
        val sourceNotice: String? = null,
    )

    // With restoreRemoved false, a hash that is excluded or matches a removed game is rejected
    // with RomExcludedException. expectedGameId pins the target, which may be active or removed,
    // and must match the staged hash.
    fun import(
        uri: Uri,
        displayName: String,
        expectedGameId: String? = null,
        restoreRemoved: Boolean = true,
        nameChoice: ImportNameChoice? = null,
        onSourceName: (String) -> Unit = {},
    ): ImportResult {
        val sourceMetadata = RomSourceAccess(context).inspect(uri)
        // A non-blank displayName wins, then the name from the source metadata; with neither,
        // import fails before anything is written.
        val sourceName = displayName.takeIf { it.isNotBlank() } ?: sourceMetadata.name.takeUnless { it.isNullOrBlank() } ?: error(
            "来源没有提供文件名，无法确认格式；请下载到本地后重新选择 .gba / .zip",
        )
        // "Game.ZIP" gives "zip" and takes the archive path; a name without a dot gives "", which
        // is staged as a raw ROM.
        val extension = sourceName.substringAfterLast('.', "").lowercase()
        onSourceName(sourceName)
        SingleImportPolicy.validateName(sourceName)

        val romDir = File(context.filesDir, "roms/GBA").apply { mkdirs() }
        // The random UUID keeps concurrent imports from sharing a staging file, and the file sits
        // in the same directory as the final target file.
        val temporary = File(romDir, ".import-${UUID.randomUUID()}.tmp")
        var temporaryOwned = false
        try {
        val staged = if (extension == "zip") {
            stageZip(uri, sourceName, romDir, temporary, nameChoice)
        } else {
            stageRom(uri, sourceName, temporary)
        }
        // Both staging paths leave the ROM bytes in temporary, so the header is always read from
        // there.
        val metadata = GbaRomMetadataReader.readHeader(temporary)
        require(GbaRomValidationPolicy.accepts(metadata)) { "文件不是可识别的 GBA ROM" }
        phase("ROM_STAGED")
        val result = synchronized(RomCommitJournal.FILE_LOCK) {
            val journal = RomCommitJournal(
                context = context,
                library = library,
                database = gbaDatabase,
                phase = phase,
            )
            // A leftover unrecovered commit blocks new imports, so two journal entries are never
            // in flight at once.
            check(journal.recover().isEmpty()) { "上次ROM提交尚未恢复，请重新打开游戏库查看对账结果" }
            val sha256 = staged.sha256
            val size = staged.size
            val games = library.all()
            val gameById = games.associateBy(GameEntry::id)
            val existing = games.firstOrNull { it.sha256.equals(sha256, ignoreCase = true) }
            val removedGames = library.removedGamesFor(games)
            val excludedHash = library.isExcludedHash(sha256)
            // An active entry with the same hash is preferred. Without one, and in scan mode,
            // excluded or removed hashes throw; otherwise the fallback is null.
            val activeMetadataFallback = existing ?: if (!restoreRemoved) {
                if (excludedHash || removedGames.any { RomReimportPolicy.matches(it.sha256, sha256) }) {
                    throw RomExcludedException("已移除的游戏不会由扫描重新加入，请使用单文件导入或恢复入口")
                }
                null
            } else null
            // The id is looked up among active games first, then among removed ones; an id found
            // in neither is an error.
            val selectedTarget = expectedGameId?.let { gameById[it] ?: removedGames.firstOrNull { game -> game.id == it } }
            if (expectedGameId != null && selectedTarget == null) throw IllegalArgumentException("待恢复的游戏已不在库中，请重新选择导入入口")
            if (selectedTarget != null && !RomReimportPolicy.matches(selectedTarget.sha256, sha256)) {
                throw RomReimportMismatchException("所选 ROM 与《${selectedTarget.displayTitle}》不是同一个文件，原游戏未改变")
            }
            val exactRemovedCandidates = removedGames.filter { RomReimportPolicy.matches(it.sha256, sha256) }
            // Without an explicit id or an active match, two or more removed entries with this
            // hash are ambiguous, and picking one could attach the wrong saves.
            require(expectedGameId != null || activeMetadataFallback != null || exactRemovedCandidates.size <= 1) {
                "存在多个相同 ROM 的历史记录，请从“恢复已移除游戏”选择目标，避免错绑存档"
            }
            val removed = removedGames.firstOrNull { it.id == expectedGameId } ?: exactRemovedCandidates.singleOrNull()
            // An explicitly chosen removed entry is refused while an active entry already holds
            // the same hash.
            require(removed == null || expectedGameId != removed.id || existing == null) { "相同 ROM 已关联其他游戏，未改变原存档关联" }
            // previous is only ever an active entry; a removed entry becomes the target only when
            // previous is null.
            val previous = (selectedTarget?.takeIf { it.id in gameById } ?: activeMetadataFallback)
            val target = previous ?: removed
            val targetWasRestored = removed != null && target != null && target.id == removed.id
            // An intact managed copy is reused; the staged file is discarded.
            if (previous != null && managedFileIsValid(previous, sha256)) {
                temporary.delete()
                val existingForIdentity = withIdentity(previous)
                // A rename is prepared only when the caller passed a name choice; otherwise the
                // current entry is returned unchanged.
                val existingForCommit = nameChoice?.let { library.prepareReimportName(existingForIdentity, staged.displayName, it) }
                return@synchronized ImportResult(
                    game = LibraryStatePreferences.transaction(context) {
                        // This re-reads the entry inside the transaction and fails if its hash or
                        // URI changed since withIdentity ran.
                        val current = library.findById(existingForIdentity.id)
                        check(current != null && current.sha256.equals(sha256, ignoreCase = true) && current.romUri == existingForIdentity.romUri) {
                            UiStrings.get(context, R.string.message_the_original_game_identity_changed_nothing_was_overwritten)
                        }
                        if (existingForCommit != null) library.applyImportedName(existingForCommit) else current
                    },
                    duplicate = true,
                    sourceRemoved = false,
                    outcome = SingleImportOutcome.EXISTING,
                    sourceName = sourceName,
                    sourceNotice = sourceMetadata.notice,
                )
            }
            // Without a target, the first unmanaged entry whose source URI rehashes to the same
            // value is migrated; unreadable sources count as no match.
            val copy = target ?: run {
                games.firstOrNull { source ->
                    if (source.managed) return@firstOrNull false
                    val sourceUri = source.romUri?.let(Uri::parse) ?: return@firstOrNull false
                    runCatching { sha256(sourceUri) == sha256 }.getOrDefault(false)
                }
            }
            // The hash plus a fresh UUID gives every commit a distinct file name, even for
            // repeated imports of one ROM.
            val targetFile = File(romDir, "$sha256-${UUID.randomUUID()}.gba")
            val id = copy?.id ?: "game-${UUID.randomUUID()}"
            // For example, a removed target gives RESTORE, an unmanaged match gives MIGRATE, and
            // an excluded hash imported explicitly with no match gives EXPLICIT_NEW.
            val operation = when {
                target != null && targetWasRestored -> "RESTORE"
                copy != null -> "MIGRATE"
                excludedHash && restoreRemoved -> "EXPLICIT_NEW"; else -> "NEW"
            }
            // The journal takes over the staged file from here.
            temporaryOwned = true
            val committed = journal.complete(
                journal.prepare(
                    stage = temporary,
                    target = targetFile,
                    id = id,
                    title = staged.displayName,
                    hash = sha256,
                    size = size,
                    mode = operation,
                    nameChoice = nameChoice,
                ),
            )
            // This return leaves import directly from inside the synchronized block, so the
            // cleanup after it runs only for the reuse path.
            return ImportResult(
                committed,
                duplicate = copy != null,
                sourceRemoved = false,
                migrated = copy != null,
                outcome = when {
                    // An excluded hash reports RESTORED even when no removed entry or migration
                    // source was found.
                    removed != null || excludedHash -> SingleImportOutcome.RESTORED
                    else -> SingleImportPolicy.outcome(
                        existing = copy != null,
                        managed = copy != null && copy.managed,
                        validCopy = false,
                    )
                },
                historicalIdentityUnavailable = excludedHash && removed == null && copy == null,
                sourceName = sourceName,
                sourceNotice = sourceMetadata.notice,
            )
        }
        // This only matters on the reuse path, where temporary was already deleted above.
        if (temporary.exists()) temporary.delete()
        return result
        } finally {
            if (!temporaryOwned) temporary.delete()
        }
    }

    // Copying, size checking and hashing happen in one pass over the stream, so an oversized
    // source stops mid-copy without a second read.
    private fun stageRom(uri: Uri, displayName: String, temporary: File): StagedRom {
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        context.contentResolver.openInputStream(uri)?.use { input ->
            temporary.outputStream().use { output ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    size += read
                    // This check runs after every chunk, so the limit applies to the running
                    // total, not to a declared length.
                    SingleImportPolicy.validateSize(size)
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    // The running total equals the chunk length only for the first chunk that
                    // carries data, so this fires once per copy in practice.
                    if (size == read.toLong()) phase("ROM_COPYING")
                }
                // Syncing makes the staged bytes durable before the journal commits them.
                output.flush(); output.fd.sync()
            }
        } ?: error("无法读取所选文件")
        if (size <= 0L) throw IllegalArgumentException("ROM 文件为空")
        return StagedRom(displayName, size, digest.digest().toHex())
    }

    // The archive goes to its own temporary file and is deleted in every case; only the extracted
    // ROM remains in temporary.
    private fun stageZip(
        uri: Uri,
        displayName: String,
        targetDir: File,
        temporary: File,
        nameChoice: ImportNameChoice?,
    ): StagedRom {
        val archive = File(targetDir, ".archive-${UUID.randomUUID()}.tmp")
        var archiveBytes = 0L
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        archiveBytes += read
                        // The 128 KB buffer can overshoot the limit by at most one chunk before
                        // the throw discards the partial copy.
                        if (archiveBytes > ZIP_LIMITS.maxArchiveBytes) {
                            throw RomZipException(RomZipRejection.ARCHIVE_TOO_LARGE, "ZIP 文件超过 128 MB")
                        }
                        output.write(buffer, 0, read)
                    }
                    output.flush(); output.fd.sync()
                }
            } ?: error("无法读取所选 ZIP")
            val extracted = SingleRomZipExtractor(ZIP_LIMITS).extract(archive, temporary, displayName)
            // The outer ZIP name, the inner entry name and the caller's choice are reconciled. The
            // callback lets the policy ask whether a serial is a confirmed complete entry in the
            // name data.
            val selectedName = ImportSourceNamePolicy.select(
                outer = displayName,
                inner = extracted.displayName,
                choice = nameChoice,
            ) { serial -> GameNameData.load(context).organizer.isConfirmedComplete(serial) }
            return StagedRom(selectedName, extracted.size, extracted.sha256)
        } finally {
            archive.delete()
        }
    }

    // Unmanaged entries, missing URIs or paths, and non-files all count as invalid; hashing errors
    // also yield false.
    private fun managedFileIsValid(existing: GameEntry, expectedHash: String): Boolean {
        if (!existing.managed) return false
        val existingUri = existing.romUri?.let(Uri::parse) ?: return false
        val existingFile = existingUri.path?.let(::File) ?: return false
        if (!existingFile.isFile) return false
        return runCatching { sha256(existingFile) == expectedHash }.getOrDefault(false)
    }

    private fun withIdentity(existing: GameEntry): GameEntry {
        // Entries that already carry a CRC32, SHA-1 and the current catalog version are returned
        // as they are.
        if (existing.romCrc32 != null && existing.sha1 != null && existing.identityCatalogVersion == gbaDatabase.version) return existing
        val file = existing.romUri?.let(Uri::parse)?.path?.let(::File) ?: return existing
        // File attributes are read before and after verification; any change in size, modification
        // time or file key means the file changed during the read.
        val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
        val metadata = GbaRomMetadataReader.verify(file) ?: throw IllegalArgumentException(UiStrings.get(context, R.string.message_the_original_game_identity_changed_nothing_was_overwritten))
        val after = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
        check(metadata.sha256.equals(existing.sha256, ignoreCase = true) &&
            metadata.size == after.size() &&
            attributes.size() == after.size() &&
            attributes.lastModifiedTime() == after.lastModifiedTime() &&
            attributes.fileKey() == after.fileKey(),
        ) { UiStrings.get(context, R.string.message_the_original_game_identity_changed_nothing_was_overwritten) }
        // The identity lookup uses the verified header and the current file length.
        val identity = gbaDatabase.identify(metadata.metadata, file.length())
        return LibraryStatePreferences.transaction(context) {
            val current = library.findById(existing.id)
            // This repeats the stale check inside the transaction so the identity is never written
            // onto an entry whose file was replaced.
            check(current != null && current.sha256 == existing.sha256 && current.romUri == existing.romUri) {
                UiStrings.get(context, R.string.message_the_original_game_identity_changed_nothing_was_overwritten)
            }
            library.updateIdentity(existing.id, metadata.metadata, identity)
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    // file: URIs are read straight from their path; other schemes go through the content resolver,
    // and a null stream is an error.
    private fun sha256(uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val stream = if (uri.scheme == "file") {
            uri.path?.let { File(it).inputStream() }
        } else {
            context.contentResolver.openInputStream(uri)
        }
        stream?.use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        } ?: error("无法读取已入库 ROM")
        return digest.digest().toHex()
    }

    // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a" and -1 gives "ff".
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private data class StagedRom(val displayName: String, val size: Long, val sha256: String)

    companion object {
        /**
         * One default limits object serves both the archive size check in stageZip and the
         * extractor.
         */
        private val ZIP_LIMITS = SingleRomZipExtractor.Limits()
    }
}
