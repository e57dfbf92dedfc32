/*
 * Runs a two-phase ROM commit that can resume after an interruption. prepare stores a JSON receipt
 * under a random key before any file is moved. complete reloads that receipt, re-verifies the
 * staged file (or the target, if the move already happened), moves it atomically into the root,
 * and updates the library inside a preferences transaction. The receipt is deleted only as the
 * last step of that transaction. recover retries every stored receipt, and all file and receipt
 * work is serialized on FILE_LOCK, with phase reporting progress between steps.
 */
package com.melravia.app

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class RomCommitJournal(
    private val context: Context,
    private val library: GameLibrary,
    private val database: GbaGameDatabase,
    private val phase: (String) -> Unit = {}
) {
    private val prefs =
        LibraryStatePreferences(context, "rom-commits")
    // Canonicalized so that checked can compare canonical parents directly; a path in a subfolder,
    // or one whose ".." resolves elsewhere, fails that comparison.
    private val root =
        File(context.filesDir, "roms/GBA").canonicalFile

    fun prepare(
        stage: File,
        target: File,
        id: String,
        title: String,
        hash: String,
        size: Long,
        mode: String,
        nameChoice: ImportNameChoice? = null
    ) = synchronized(FILE_LOCK) {
        // A fresh key per call lets several pending commits coexist in the same preferences store.
        val key = UUID.randomUUID().toString()
        // checked runs while the receipt is built, so a path outside the root throws before
        // anything is stored.
        val receipt = JSONObject()
            .put("stage", checked(stage).path)
            .put("target", checked(target).path)
            .put("id", id)
            .put("title", title)
            .put("hash", hash)
            .put("size", size)
            .put("mode", mode)
        if (nameChoice != null) {
            receipt.put("nameMode", nameChoice.mode.name)
                .put("nameLanguage", nameChoice.language.name)
        }
        // This runs before the write, so a clash with an existing target leaves no receipt behind.
        check(!target.exists()) { "提交目标已存在，未覆盖文件" }
        // commit writes synchronously, so the receipt is on disk before the caller moves on.
        prefs.edit().putString(key, receipt.toString()).commit()
        phase("ROM_PREPARED")
        key
    }

    // Every failing check below throws before the receipt is removed, which leaves the receipt and
    // the file in place for a later recover.
    fun complete(key: String) = synchronized(FILE_LOCK) {
        val raw = prefs.getString(key, null)
            ?: error("ROM提交凭据不存在")
        val receipt = JSONObject(raw)
        val stage = checked(File(receipt.getString("stage")))
        val target = checked(File(receipt.getString("target")))
        val hash = receipt.getString("hash")
        val size = receipt.getLong("size")
        // After an interrupted move the ROM may already be at the target.
        val file =
            if (target.isFile) target
            else stage
        phase("ROM_VERIFYING")
        // Attributes are read before and after hashing so that a file swapped or rewritten during
        // verification is detected.
        val beforeVerify =
            Files.readAttributes(
                file.toPath(),
                BasicFileAttributes::class.java
            )
        val rom = requireNotNull(
            GbaRomMetadataReader.verify(file)
        ) { "ROM识别失败，提交凭据保留" }
        // Size is checked three ways: the value in the receipt, the size the reader reports, and
        // the on-disk length.
        check(
            rom.size == size &&
                file.length() == size &&
                rom.sha256 == hash &&
                GbaRomValidationPolicy.accepts(
                    rom.metadata
                )
        ) { "未完成ROM校验失败，文件与凭据保留" }
        phase("ROM_VERIFIED")
        val afterVerify =
            Files.readAttributes(
                file.toPath(),
                BasicFileAttributes::class.java
            )
        check(
            sameFileEvidence(
                beforeVerify,
                afterVerify
            )
        ) { UiStrings.get(context, R.string.message_unfinished_rom_validation_failed_file_and_receipt_are_kept) }
        val metadata = rom.metadata
        val identity =
            database.identify(metadata, size)
        val mode = receipt.getString("mode")
        val id = receipt.getString("id")
        val nameChoice =
            if (receipt.has("nameMode")) {
                ImportNameChoice(
                    ImportNameMode.valueOf(
                        receipt.getString("nameMode")
                    ),
                    UiLanguage.valueOf(
                        receipt.getString("nameLanguage")
                    )
                )
            } else null
        // A staged entry exists only when a name choice was recorded or the mode is NEW or
        // EXPLICIT_NEW; for example, RESTORE with no name choice yields null.
        val stagedEntry =
            if (
                nameChoice != null ||
                mode in
                setOf("NEW", "EXPLICIT_NEW")
            ) {
                library.prepareManagedImport(
                    target.path,
                    receipt.getString("title"),
                    hash,
                    size,
                    id,
                    metadata,
                    identity,
                    nameChoice
                )
            } else null
        phase("ROM_NAMED")
        // Skipping the move when the target exists is what lets a commit resume if it stopped
        // after the move but before the library update.
        if (!target.exists()) Files.move(
            stage.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE
        )
        phase("ROM_MOVED")
        val afterMove =
            Files.readAttributes(
                target.toPath(),
                BasicFileAttributes::class.java
            )
        // An atomic rename within the same directory keeps size, modification time and file key,
        // so any mismatch means the target is not the file that was verified.
        check(
            sameFileEvidence(
                afterVerify,
                afterMove
            )
        ) { UiStrings.get(context, R.string.message_unfinished_rom_validation_failed_file_and_receipt_are_kept) }
        LibraryStatePreferences.transaction(context) {
            val games = library.all()
            val existing = games.firstOrNull { it.id == id }
            // Blocks binding one ROM hash to two different game ids.
            val byHash =
                games.firstOrNull {
                    it.sha256.equals(hash, true)
                }
            check(
                byHash == null ||
                    byHash.id == id
            ) { "相同ROM已关联另一身份，提交凭据保留，未错绑" }
            var entry =
                when {
                    existing != null -> {
                        // A game with no stored hash is migrated without the match check.
                        if (existing.sha256 != null) {
                            check(
                                RomReimportPolicy.matches(
                                    existing.sha256,
                                    hash
                                )
                            ) { "原游戏身份已改变，未覆盖" }
                        }
                        library
                            .migrateToManaged(
                                id,
                                target.path,
                                existing.title,
                                "GBA",
                                hash,
                                size
                            )
                    }
                    mode == "RESTORE" ->
                        library.restoreRemoved(
                            id,
                            target.path,
                            hash,
                            size
                        )
                    mode == "NEW" -> {
                        // NEW refuses a hash that is excluded or matches a removed game; bringing
                        // such a game back requires RESTORE.
                        check(
                            !library.isExcludedHash(
                                hash
                            ) &&
                                library
                                    .removedGamesFor(
                                        games
                                    ).none {
                                        RomReimportPolicy
                                            .matches(
                                                it.sha256,
                                                hash
                                            )
                                    }
                        ) { "原游戏已移除，未由未完成提交自动恢复" }
                        library.addPreparedManaged(
                            requireNotNull(stagedEntry)
                        )
                    }
                    mode == "EXPLICIT_NEW" ->
                        library.addPreparedManaged(
                            requireNotNull(stagedEntry)
                        )
                    else -> error(
                        "原游戏已移除，未由未完成提交自动恢复"
                    )
                }
            // After a migrate or restore, the staged name choice still has to be applied
            // separately.
            if (
                stagedEntry != null &&
                (
                    existing != null ||
                        mode == "RESTORE"
                    )
            ) {
                entry = library
                    .applyImportedName(
                        stagedEntry
                    )
            }
            // Freshly added prepared entries skip this step, because prepareManagedImport already
            // received the metadata and identity.
            entry = if (
                stagedEntry != null &&
                existing == null &&
                mode != "RESTORE"
            ) entry else library
                .updateIdentity(
                    entry.id,
                    metadata,
                    identity
                )
            CoverFlowStore(context).enqueue(
                listOf(id),
                false
            )
            // Removing the receipt inside the same transaction ties its deletion to the library
            // update.
            prefs.edit()
                .remove(key)
                .commit()
            entry
        }.also{
            phase("LIBRARY_COMMITTED")
        }
    }

    fun recover(): List<String> =
        synchronized(FILE_LOCK) {
            buildList {
                // complete takes FILE_LOCK again, which a JVM monitor allows for the thread that
                // already holds it; each failure is logged with the first 8 characters of its key.
                prefs.getAll().keys.forEach { key ->
                    runCatching { complete(key) }.onFailure {
                        add(
                            "提交 ${key.take(8)}：${it.message}"
                        )
                    }
                }
            }
        }

    // Gathers the stage and target paths of every receipt; a stored receipt with a path outside
    // the root throws here.
    fun pendingPaths(): Set<String> =
        prefs.getAll().values
            .map {
                it as String
                val json = JSONObject(it)
                listOf(
                    checked(File(json.getString("stage"))).path,
                    checked(File(json.getString("target"))).path
                )
            }
            .flatten()
            .toSet()

    // Accepts only files whose canonical parent is exactly the root, so nested folders are
    // rejected.
    private fun checked(file: File): File =
        file.canonicalFile.also {
            require(
                it.parentFile == root
            ) { "ROM提交路径越界，保留凭据" }
        }

    // Detects whether the file was replaced or modified between two reads.
    private fun sameFileEvidence(
        before: BasicFileAttributes,
        after: BasicFileAttributes
    ) = before.isRegularFile &&
        after.isRegularFile &&
        before.size() == after.size() &&
        before.lastModifiedTime() ==
            after.lastModifiedTime() &&
        before.fileKey() == after.fileKey()

    companion object {
        private const val NEW_MODE = "NEW"
        private const val EXPLICIT_NEW_MODE = "EXPLICIT_NEW"
        private const val RESTORE_MODE = "RESTORE"
        internal val FILE_LOCK = Any()
        // Reads the file in 128 KiB chunks and returns the digest as 64 lowercase hex characters.
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use {
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") {
                "%02x".format(it)
            }
        }
    }
}
