package com.melravia.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest

/**
 * Storage implementation for save management.
 *
 * The read-only material discovery enumerates every managed save directory
 * and keeps all I/O confined beneath the private root.
 */
class SaveManagementRepository private constructor(
    private val clock: () -> Long,
    private val root: File,
) : SaveManagementModel.Storage {
    /**
     * Called with each file just before it is hashed or read with a size cap.
     */
    private var readObserver: ((File) -> Unit)? = null

    private lateinit var catalogue: List<GameEntry>

    companion object {
        @Throws(IOException::class)
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
    }

    /**
     * Declaration order is the second sort key in readOnlyMaterials, so reordering these changes
     * the listing order.
     */
    enum class MaterialCategory {
        ACTIVE,
        LEGACY,
        UNDO,
        BACKUP,
        COPY,
        TRANSACTION,
        UNVERIFIED_RECOVERY,
        IMPORTED,
    }

    /**
     * The directory is resolved again through relative and file so every listing stays under root.
     * Symlinks, children that fail that check, and any error all give an empty result or are left
     * out.
     */
    private fun children(directory: File): List<File> = runCatching {
        val relative = relative(directory)
        val safeDirectory = runCatching { file(relative) }.getOrNull()
        if (safeDirectory?.isDirectory != true) {
            return@runCatching emptyList()
        }
        safeDirectory.listFiles().orEmpty().filter { child ->
            !Files.isSymbolicLink(child.toPath()) && runCatching { file(relative(child)) }.isSuccess
        }
    }.getOrElse { emptyList() }

    private fun materialCandidates(game: String?): List<MaterialCandidate> {
        val candidates = mutableListOf<MaterialCandidate>()
        fun addFiles(directory: File, owner: String?, category: MaterialCategory, predicate: (File) -> Boolean) {
            children(directory)
                .filter { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) && predicate(it) }
                .forEach {
                    candidates.add(MaterialCandidate(it, owner, category))
                }
        }
        // Transaction directories hold files directly and in one level of subdirectories.
        fun transactions(directory: File, owner: String?) {
            addFiles(directory, owner, MaterialCategory.TRANSACTION) { true }
            children(directory).filter { it.isDirectory }.forEach {
                addFiles(it, owner, MaterialCategory.TRANSACTION) { true }
            }
        }
        for (entry in catalogue.filter { game == null || it.id == game }) {
            val directory = directory(entry.id)
            children(directory)
                .filter {
                    Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) && it.name.endsWith(".sav")
                }
                .forEach { file ->
                    candidates.add(MaterialCandidate(file, entry.id, when (file.name) {
                        "game.sav" -> MaterialCategory.ACTIVE
                        "sram-undo.sav" -> MaterialCategory.UNDO
                        else -> MaterialCategory.LEGACY
                    }))
                }
            addFiles(File(directory, "sram-backups"), entry.id, MaterialCategory.BACKUP) { it.extension == "sav" }
            addFiles(File(directory, "protection"), entry.id, MaterialCategory.LEGACY) { it.extension in setOf("state", "json") }
            addFiles(File(directory, "managed-copies"), entry.id, MaterialCategory.COPY) { it.extension == "sav" }
            addFiles(File(directory, "import-originals"), entry.id, MaterialCategory.IMPORTED) { it.extension == "sav" }
            transactions(File(directory, ".transactions"), entry.id)
            transactions(File(directory, ".transactions-staging"), entry.id)
        }
        transactions(File(root, ".save-management-transactions"), null)
        transactions(File(root, ".save-management-staging"), null)
        // Each recovery entry is a directory holding "data" plus an "entry.properties" file of at
        // most 1 MiB.
        children(File(root, "save-management/recovery")).filter { it.isDirectory }.forEach { directoryResult ->
            val data = File(directoryResult, "data")
            val metadataPath = File(directoryResult, "entry.properties")
            if (!Files.isRegularFile(data.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                return@forEach
            }
            val parsed = runCatching {
                val properties = SaveManagementJournal.properties(readLimited(file(relative(metadataPath)), 1024 * 1024))
                val entry = SaveManagementArchive.entry(properties)
                val removedAt = properties.getProperty("removedAt").toLong()
                require(removedAt >= 0)
                entry to removedAt
            }.getOrNull()
            // Entries removed 30 days ago or more, and entries whose data still matches their metadata, are not listed.
            if (parsed != null) {
                // 30 days is 2,592,000,000 ms.
                if (clock() - parsed.second >= 30L * 86_400_000L) {
                    return@forEach
                }
                val valid = runCatching { parsed.first.size == data.length() && parsed.first.content == streamHash(file(relative(data))) }.getOrDefault(false)
                if (valid) {
                    return@forEach
                }
            }
            val owner = parsed?.first?.game
            // Entries with no owner appear even when filtering by game.
            if (game != null && owner != null && owner != game) {
                return@forEach
            }
            candidates.add(MaterialCandidate(data, owner, MaterialCategory.UNVERIFIED_RECOVERY))
        }
        // The first candidate kept for a path wins, so files in the game directory keep the
        // category given in the first loop.
        return candidates.distinctBy { relative(it.file) }
    }

    fun readOnlyMaterials(game: String? = null, includeBackupMetadata: Boolean = false): List<ReadOnlyMaterial> {
        var candidates = materialCandidates(game)
        if (includeBackupMetadata) {
            val extended = candidates.toMutableList()
            candidates.forEach { candidate ->
                val source = candidate.file
                // Sidecars match the full name or the stem, so game.sav.x and game.x both go with
                // game.sav. Every regular file beside a recovery entry is added.
                children(source.parentFile).filter { it.nameWithoutExtension == source.name || it.nameWithoutExtension == source.nameWithoutExtension || candidate.category == MaterialCategory.UNVERIFIED_RECOVERY }
                    .filter { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) }
                    .forEach { extended.add(MaterialCandidate(file(relative(it)), candidate.game, MaterialCategory.UNVERIFIED_RECOVERY)) }
            }
            val requiredRoots = catalogue.filter { game == null || it.id == game }.mapNotNull { entry ->
                val markerFile = File(directory(entry.id), "save-recovery-required")
                if (markerFile.exists()) {
                    MaterialCandidate(file(relative(markerFile)), entry.id, MaterialCategory.UNVERIFIED_RECOVERY)
                } else null
            }
            extended.addAll(requiredRoots)
            // Additions come after the originals, so distinctBy keeps the original categories.
            candidates = extended.distinctBy { relative(it.file) }
        }
        return candidates.map { candidate ->
            val file = candidate.file
            val size = file.length()
            val modifiedAt = file.lastModified()
            val verified = runCatching {
                val regularHash = streamHash(file(relative(file)))
                // The file is hashed again if its size or time changed during hashing. In that
                // case it counts as unverified.
                if (file.length() != size || file.lastModified() != modifiedAt) error("changed")
                regularHash
            }.getOrNull()
            // Parsed only when hashing succeeded and the size fits the same 131088-byte read cap.
            val gbaValid = verified != null && size <= 131088L && runCatching { GbaSaveImage.parse(readLimited(file(relative(file)), 131088)) != null }.getOrDefault(false)
            val imported = candidate.category == MaterialCategory.IMPORTED
            // Imported saves take their name from the "<stem>.properties" file next to them. A
            // blank name or a failed read falls back to the file name.
            val displayName = if (!imported) file.name else runCatching {
                val metadata = SaveManagementJournal.properties(readLimited(file(relative(File(file.parentFile, file.nameWithoutExtension + ".properties"))), 1024 * 1024))
                SaveManagementArchive.cleanDisplayName(metadata.getProperty("displayName", ""))
            }.getOrDefault("").ifBlank { file.name }
            ReadOnlyMaterial(relative(file), candidate.game, displayName, size, verified, modifiedAt, candidate.category, gbaValid, verified != null)
        }.sortedWith(
            compareBy<ReadOnlyMaterial> { it.game.orEmpty() }
                .thenBy { it.category.ordinal }
                .thenBy { it.lastModified },
        )
    }

    private fun streamHash(file: File): String { readObserver?.invoke(file); return MessageDigest.getInstance("SHA-256").also { digest -> file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read < 0) break; if (read > 0) digest.update(buffer, 0, read) } } }.digest().let { SaveManagementJournal.hex(it) } }

    /**
     * The size is checked before reading and again while reading, in case the file grows. Going
     * over the limit throws IllegalArgumentException.
     */
    private fun readLimited(file: File, limit: Int): ByteArray { readObserver?.invoke(file); require(file.length() in 0..limit); return file.inputStream().use { input -> val collected = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; if (read == 0) continue; require(collected.size().toLong() + read <= limit); collected.write(buffer, 0, read) }; collected.toByteArray() } }

}
