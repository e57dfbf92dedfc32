/*
 * Keeps a verified copy of an imported save and its metadata before the runtime first overwrites
 * it. Each copy is stored under import-originals and named by its content digest.
 * beforeRuntimeWrite must run before the live save is replaced, because it may copy the current
 * bytes out. Each step checks for symbolic links and compares digests, and throws
 * IllegalStateException when a file no longer matches.
 */
package com.melravia.app

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.Properties

object SaveImportProtection {
    const val DIRECTORY = "import-originals"
    const val NAME_FILE = "game.sav.properties"
    const val ORIGIN_KEY = "originContent"
    const val PENDING_KEY = "identityPending"
    const val TRIAL_KEY = "trialAllowed"
    private const val MAX_ORIGINAL_BYTES = 2 * 1024 * 1024L

    /**
     * An explicit flag wins, and any value other than exactly "false" counts as pending, so
     * "FALSE" is pending. Without the flag, a non-blank displayName means pending.
     */
    fun pending(p: Properties): Boolean =
        p.getProperty(PENDING_KEY)?.let { it != "false" }
            ?: p.getProperty("displayName", "").isNotBlank()

    fun originalFiles(directory: File, hash: String): Pair<File, File> {
        // Only a 64-char lowercase hex digest is accepted, so the hash can never add path segments
        // to the file names.
        require(hash.matches(Regex("[0-9a-f]{64}")))
        val root = File(directory, DIRECTORY)
        val save = File(root, "$hash.sav")
        val metadata = File(root, "$hash.properties")
        listOf(root, save, metadata).forEach { item ->
            check(!Files.isSymbolicLink(item.toPath())) { "SAVE_IMPORT_ORIGINAL_UNSAFE" }
        }
        return save to metadata
    }

    @Throws(IOException::class)
    fun beforeRuntimeWrite(
        directory: File,
        existing: ByteArray,
        atomicWrite: (File, ByteArray) -> Unit
    ) {
        val metaFile = File(directory, NAME_FILE)
        if (!metaFile.exists()) return
        check(!Files.isSymbolicLink(metaFile.toPath()) &&
            metaFile.length() <= 1024 * 1024L
        ) { "SAVE_IMPORT_ORIGINAL_UNSAFE" }
        val metadataBytes = metaFile.readBytes()
        val properties = SaveManagementJournal.properties(metadataBytes)
        val origin = properties.getProperty(ORIGIN_KEY)
        // Saves that carry neither a display name nor a recorded origin were not imported, so
        // there is nothing to protect.
        if (properties.getProperty("displayName", "").isBlank() && origin.isNullOrBlank()) return
        // With no recorded origin, the hash is taken from the current bytes. The MISSING check at
        // 189 then always passes for that case.
        val hash = origin.takeIf { !it.isNullOrBlank() } ?: SaveManagementJournal.digest(existing)
        val (saveFile, originFile) = originalFiles(directory, hash)
        // An existing copy must be at most 2 MiB and still hash to the expected digest. Otherwise
        // the write is refused.
        if (saveFile.exists()) {
            check(!Files.isSymbolicLink(saveFile.toPath()) &&
                saveFile.length() <= MAX_ORIGINAL_BYTES &&
                SaveManagementJournal.digest(saveFile.readBytes()) == hash
            ) { "SAVE_IMPORT_ORIGINAL_CHANGED" }
        } else {
            check(SaveManagementJournal.digest(existing) == hash) {
                "SAVE_IMPORT_ORIGINAL_MISSING"
            }
            // The copy is written and then read back, so a short or altered write fails before any
            // metadata points at it.
            atomicWrite(saveFile, existing)
            check(SaveManagementJournal.digest(saveFile.readBytes()) == hash) {
                "SAVE_IMPORT_ORIGINAL_CHANGED"
            }
        }
        if (!originFile.exists()) atomicWrite(originFile, metadataBytes)
        check(!Files.isSymbolicLink(originFile.toPath()) && originFile.isFile) {
            "SAVE_IMPORT_ORIGINAL_UNSAFE"
        }
        // The origin is only recorded after the save copy is verified. Rereading the metadata
        // first stops this write from overwriting changes made since it was read at 177.
        if (origin.isNullOrBlank()) {
            check(metaFile.readBytes().contentEquals(metadataBytes)) {
                "SAVE_IMPORT_ORIGINAL_CHANGED"
            }
            properties.setProperty(ORIGIN_KEY, hash)
            atomicWrite(metaFile, SaveManagementJournal.encode(properties))
        }
    }
}
