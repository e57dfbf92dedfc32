/*
 * Reconciles the managed GBA ROM directory with the game library while holding the journal's file
 * lock, and returns a Report of counts and issue texts. It first recovers pending journal commits
 * and clears dangling cover references. Next it hashes every unclaimed .gba file that passes
 * header validation, then relinks, skips or imports it. Afterwards it refreshes identity data for
 * available entries, reconciles the scan index, and counts leftover temporary files and unlinked
 * covers without deleting them.
 */
package com.melravia.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest

class ManagedRomReconciler(
    private val context: Context,
    private val library: GameLibrary,
    private val gbaDatabase: GbaGameDatabase
) {
    private val managedDirectory = File(context.filesDir, "roms/GBA")

    data class Report(
        val restored: Int,
        val added: Int,
        val missing: Int,
        val excluded: Int,
        val redundant: Int,
        val clearedCovers: Int,
        val recoveredCommits: Int = 0,
        val retainedTemporary: Int = 0,
        val invalid: Int = 0,
        val issues: List<String> = emptyList(),
        val retainedCovers: Int = 0
    ) {
        // Only counts that reflect library writes mark the report as changed; missing, redundant,
        // excluded, invalid and retained counts do not.
        val changed get() = restored > 0 || added > 0 || clearedCovers > 0 || recoveredCommits > 0

        fun summary(): String {
            val parts = buildList {
                if (restored > 0) add("恢复 $restored 个")
                if (added > 0) add("找回 $added 个")
                if (missing > 0) add("缺失 $missing 个")
                if (redundant > 0) add("重复孤立 $redundant 个")
                if (clearedCovers > 0) add("清理失效封面 $clearedCovers 个")
                if (recoveredCommits > 0) add("补完提交 $recoveredCommits 个")
                if (retainedTemporary > 0) add("保留未完成临时文件 $retainedTemporary 个（未自动删除）")
                if (invalid > 0) add("保留无效ROM $invalid 个（未入库）")
                if (retainedCovers > 0) {
                    add("保留未关联封面 $retainedCovers 个（旧版本或未完成下载，未自动删除或套用）")
                }
                addAll(issues)
            }.joinToString(" · ")
            // With every count zero and no issues, the joined text is empty and the all-clear
            // message is returned instead.
            return parts.ifBlank { "GBA 文件全部正常" }
        }
    }

    fun reconcile(): Report = synchronized(RomCommitJournal.FILE_LOCK) { reconcileFiles() }

    private fun reconcileFiles(): Report {
        managedDirectory.mkdirs()
        val journal = RomCommitJournal(context, library, gbaDatabase)
        // The pending count is read before recovery so that the difference from the count after
        // recovery can measure finished commits.
        val recoveredCommits = journal.pendingPaths().size
        val issues = journal.recover().toMutableList()
        val pendingPaths = journal.pendingPaths()
        val clearedCovers = library.clearMissingCoverReferences()
        // Canonical paths are used so these entries compare equal to the canonicalPath of the
        // files that listFiles returns.
        val protectedPaths = library.all().filter { it.managed }
            .mapNotNull { entry ->
                entry.romUri?.let { Uri.parse(it).path }?.let { File(it).canonicalPath }
            }
            .toSet()
        var restored = 0
        var added = 0
        var excluded = 0
        var redundant = 0
        var invalid = 0
        managedDirectory.listFiles().orEmpty()
            .filter { it.isFile && it.extension.equals("gba", ignoreCase = true) }
            .filter { it.canonicalPath !in protectedPaths && it.canonicalPath !in pendingPaths }
            .forEach { file ->
                val header = GbaRomMetadataReader.readHeader(file)
                if (!GbaRomValidationPolicy.accepts(header)) {
                    invalid++
                    return@forEach
                }
                val sha = sha256(file)
                LibraryStatePreferences.transaction(context) {
                    // The journal is read again inside the transaction, so a file that became
                    // pending after the earlier snapshot is skipped rather than imported.
                    if (journal.pendingPaths().contains(file.canonicalPath)) return@transaction
                    val existing = library.findByHash(sha)
                    when {
                        // A matching hash takes priority over exclusion checks, and a missing
                        // entry is relinked to this file and queued for cover lookup.
                        existing != null && library.availability(existing) == RomAvailability.MISSING -> {
                            library.relinkManaged(existing.id, file.absolutePath, sha, file.length())
                            CoverFlowStore(context).enqueue(listOf(existing.id), false)
                            restored++
                        }
                        existing != null -> redundant++
                        library.isExcludedHash(sha) -> excluded++
                        library.removedGames().any { RomReimportPolicy.matches(it.sha256, sha) } -> excluded++
                        else -> {
                            val entry = library.addManaged(
                                file.absolutePath,
                                displayTitle(file.name),
                                "GBA",
                                sha,
                                file.length()
                            )
                            CoverFlowStore(context).enqueue(listOf(entry.id), false)
                            added++
                        }
                    }
                }
            }
        val missing = library.all().count {
            it.managed && library.availability(it) == RomAvailability.MISSING
        }
        // This selects available managed entries that lack a CRC32 or SHA-1 or were identified
        // against another catalog version, and re-identifies them from their headers.
        library.all().filter {
            it.managed && (
                it.romCrc32 == null ||
                    it.sha1 == null ||
                    it.identityCatalogVersion != gbaDatabase.version
                ) && library.availability(it) == RomAvailability.AVAILABLE
        }.forEach { entry ->
            val file = entry.romUri?.let { Uri.parse(it).path }?.let(::File) ?: return@forEach
            val metadata = GbaRomMetadataReader.read(file) ?: return@forEach
            library.updateIdentity(
                entry.id,
                metadata,
                gbaDatabase.identify(metadata, file.length())
            )
        }
        // Temporary .tmp ROM files count here, plus one if a staged library state file exists;
        // none are deleted.
        val retainedTemporary = managedDirectory.listFiles()
            .orEmpty()
            .count { it.isFile && it.name.endsWith(".tmp") } +
            File(context.filesDir, "library-state/state.bin.next")
                .let { if (it.exists()) 1 else 0 }
        RomScanIndex(context).reconcile(library)
        // Covers referenced by live or removed games are protected, and any other file in the
        // cover directory counts as retained.
        val protectedCovers = (library.all() + library.removedGames())
            .mapNotNull { it.customCoverPath?.let { path -> File(path).canonicalPath } }
            .toSet()
        val retainedCovers = File(context.filesDir, "covers/GBA")
            .listFiles()
            .orEmpty()
            .count { it.isFile && it.canonicalPath !in protectedCovers }
        return Report(
            restored = restored,
            added = added,
            missing = missing,
            excluded = excluded,
            redundant = redundant,
            clearedCovers = clearedCovers,
            recoveredCommits = (recoveredCommits - pendingPaths.size).coerceAtLeast(0) / 2,
            retainedTemporary = retainedTemporary,
            invalid = invalid,
            issues = issues,
            retainedCovers = retainedCovers
        )
    }

    /**
     * The text after the last dot and a trailing dash plus eight hex digits are both dropped, and
     * ".gba" is appended: "Game-1a2b3c4d.GBA" becomes "Game.gba".
     */
    private fun displayTitle(fileName: String): String = fileName.substringBeforeLast('.')
        .replace(Regex("-[0-9a-fA-F]{8}$"), "") + ".gba"

    /**
     * The file is streamed in 128 KiB chunks and the result is returned as 64 lowercase hex
     * characters.
     */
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
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
