/*
 * Writes a state file, a manifest file and an optional preview into place under a root directory
 * so that after a crash they end either all new or all as they were. commit builds a staging
 * directory holding a properties journal, the new bytes and verified backups of any existing
 * targets, then renames it atomically into the transactions directory, where recovery can find it.
 * It then moves state, preview and manifest into their targets in that order, recording each phase
 * in the journal, and deletes the directory once every target hashes to its new SHA-256. recover
 * discards unpromoted staging directories whose targets are untouched, and rolls back or confirms
 * each promoted transaction from its journal and backups. Both public methods serialize on one
 * lock shared by every instance.
 */
package com.melravia.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

/**
 * Saves state, manifest and an optional preview under [root] as one journaled
 * transaction. The journal and backups are kept until every target verifies,
 * so an interrupted save is either rolled back or confirmed by [recover].
 * [phaseHook] is invoked after each filesystem step.
 */
class RecoverableFileTransactionStore(
    private val root: File,
    private val phaseHook: (String) -> Unit = {}
) {
    // restored counts transactions rolled back now or already marked rolled back; cleanedCommitted
    // counts those found committed and deleted; failed counts those whose recovery threw, or is 1
    // when the transactions directory cannot be listed.
    data class RecoveryReport(val restored: Int, val cleanedCommitted: Int, val failed: Int)

    // One promoted target as recovery sees it. old is its backup inside the transaction. oldKey
    // holds the journal key name rather than its value, because recovery rewrites that value with
    // the hash it measures on the backup.
    private data class Item(
        val target: File,
        val old: File,
        val hadOld: Boolean,
        val newHash: String?,
        val oldKey: String
    )
    // recover treats every entry here as a promoted, journaled transaction.
    private val transactionsDir = File(root, ".transactions")
    // Each attempt gets a unique subdirectory here, created on demand by commit's mkdirs rather
    // than in init.
    private val stagingDir = File(root, ".transactions-staging")
    init { root.mkdirs(); transactionsDir.mkdirs() }

    // preview and targetPreview must be given together. Every target must lie inside root but
    // outside both bookkeeping directories, and no two targets may resolve to the same canonical
    // path.
    fun commit(
        transactionId: String,
        state: ByteArray,
        manifest: ByteArray,
        targetState: File,
        targetManifest: File,
        preview: ByteArray? = null,
        targetPreview: File? = null
    ): Unit = synchronized(transactionLock) {
        require(transactionId.isNotBlank() && state.isNotEmpty() && manifest.isNotEmpty())
        require((preview == null) == (targetPreview == null))
        val targets = listOfNotNull(targetState, targetManifest, targetPreview)
        targets.forEach { requireInsideRoot(it) }
        require(targets.map { it.canonicalPath }.distinct().size == targets.size)
        // Leftover transactions from a crash are resolved first, and if any cannot be resolved no
        // new save starts on top of it.
        check(recover().failed == 0) { "Unresolved save transaction" }
        // safeName can map different IDs to one name, for example "a b" and "a/b" both become
        // "a_b", so this check also rejects such a clash.
        val transaction = File(transactionsDir, safeName(transactionId))
        check(!transaction.exists()) { "Transaction already exists: $transactionId" }
        // Snapshot of each target before anything is written, with null meaning absent. Every
        // later step compares against it to detect another writer.
        val oldHashes = targets.associateWith(::currentHash)
        val staging = File(stagingDir, "${safeName(transactionId)}-${UUID.randomUUID()}")
        check(staging.mkdirs())
        // Paths are stored relative to the canonical root and re-resolved through
        // requireInsideRoot on recovery. Each had flag is true exactly when an old hash is
        // recorded.
        val journal = Properties().apply {
            setProperty(KEY_PHASE, PHASE_STAGING)
            setProperty(KEY_TARGET_STATE, targetState.relativePath())
            setProperty(KEY_TARGET_MANIFEST, targetManifest.relativePath())
            targetPreview?.let { setProperty(KEY_TARGET_PREVIEW, it.relativePath()) }
            setProperty(KEY_HAD_STATE, (oldHashes[targetState] != null).toString())
            setProperty(KEY_HAD_MANIFEST, (oldHashes[targetManifest] != null).toString())
            setProperty(KEY_HAD_PREVIEW, (oldHashes[targetPreview] != null).toString())
            oldHashes[targetState]?.let { setProperty(KEY_OLD_STATE_SHA256, it) }
            oldHashes[targetManifest]?.let { setProperty(KEY_OLD_MANIFEST_SHA256, it) }
            oldHashes[targetPreview]?.let { setProperty(KEY_OLD_PREVIEW_SHA256, it) }
            setProperty(KEY_NEW_STATE_SHA256, sha256(state))
            setProperty(KEY_NEW_MANIFEST_SHA256, sha256(manifest))
            preview?.let { setProperty(KEY_NEW_PREVIEW_SHA256, sha256(it)) }
        }
        // Written before any data, because recoverPreparation reads it to decide whether this
        // directory may be deleted.
        writeJournal(staging, journal)
        phaseHook(PHASE_STAGING)
        atomicWrite(File(staging, NEW_STATE), state)
        phaseHook("STAGED_STATE")
        atomicWrite(File(staging, NEW_MANIFEST), manifest)
        phaseHook("STAGED_MANIFEST")
        if (preview != null) {
            atomicWrite(File(staging, NEW_PREVIEW), preview)
            phaseHook("STAGED_PREVIEW")
        }
        // The target must still hash as at the start. Its copy must hash to the journaled old
        // value and is read back byte for byte. A target that did not exist gets no backup, only
        // the hook call.
        fun backup(target: File, name: String, key: String) {
            check(currentHash(target) == oldHashes[target]) { "Interrupted target has changed" }
            oldHashes[target]?.let {
                val bytes = target.readBytes()
                check(sha256(bytes) == journal.getProperty(key))
                atomicWrite(File(staging, name), bytes)
                check(File(staging, name).readBytes().contentEquals(bytes))
            }
            phaseHook("BACKED_UP_$name")
        }
        backup(targetState, OLD_STATE, KEY_OLD_STATE_SHA256)
        backup(targetManifest, OLD_MANIFEST, KEY_OLD_MANIFEST_SHA256)
        targetPreview?.let { backup(it, OLD_PREVIEW, KEY_OLD_PREVIEW_SHA256) }
        // PREPARED follows verified backups. Targets are still untouched, so recoverPreparation
        // may still discard this directory.
        updatePhase(staging, journal, PHASE_PREPARED)
        phaseHook("READY_TO_PROMOTE")
        // Properties equality compares entries, so this confirms the journal on disk reloads to
        // exactly the in-memory copy.
        check(readJournal(staging) == journal)
        check(currentHash(File(staging, NEW_STATE)) == journal.getProperty(KEY_NEW_STATE_SHA256))
        check(currentHash(File(staging, NEW_MANIFEST)) == journal.getProperty(KEY_NEW_MANIFEST_SHA256))
        if (preview != null) check(currentHash(File(staging, NEW_PREVIEW)) == journal.getProperty(KEY_NEW_PREVIEW_SHA256))
        // Only existing targets have an old hash in the journal, so absent keys skip their check.
        listOf(OLD_STATE to KEY_OLD_STATE_SHA256, OLD_MANIFEST to KEY_OLD_MANIFEST_SHA256, OLD_PREVIEW to KEY_OLD_PREVIEW_SHA256)
            .forEach { (name, key) -> journal.getProperty(key)?.let {
                check(currentHash(File(staging, name)) == it) }
            }
        targets.forEach { target -> check(currentHash(target) == oldHashes[target]) { "Interrupted target has changed" } }
        // The durable, verified snapshot is now the single authoritative root.
        Files.move(staging.toPath(), transaction.toPath(), StandardCopyOption.ATOMIC_MOVE)
        phaseHook(PHASE_PREPARED)
        // The new files are moved, not copied, so each promotion empties its slot in the
        // transaction. Rollback therefore relies only on backups and hashes.
        val liveState = File(transaction, NEW_STATE); val liveManifest = File(transaction, NEW_MANIFEST)
        val livePreview = preview?.let { File(transaction, NEW_PREVIEW) }
        // Each promotion rechecks the staged hash and that the target still holds its old content.
        // On any exception the catch rolls back through recoverTransaction, adds a rollback
        // failure as suppressed, and rethrows the original.
        try {
            check(currentHash(liveState) == journal.getProperty(KEY_NEW_STATE_SHA256))
            check(currentHash(targetState) == oldHashes[targetState]) { "Interrupted target has changed" }
            // Example: a crash after this move but before the phase write leaves PREPARED with the
            // state target already new. Recovery accepts a target matching either hash and
            // restores it from old-state.bin.
            atomicMove(liveState, targetState); updatePhase(transaction, journal, PHASE_STATE_MOVED); phaseHook(PHASE_STATE_MOVED)
            if (livePreview != null && targetPreview != null) {
                check(currentHash(livePreview) == journal.getProperty(KEY_NEW_PREVIEW_SHA256))
                check(currentHash(targetPreview) == oldHashes[targetPreview]) { "Interrupted target has changed" }
                atomicMove(livePreview, targetPreview)
            }
            // Written even without a preview, so two-file and three-file saves pass through the
            // same phases.
            updatePhase(transaction, journal, PHASE_PREVIEW_MOVED); phaseHook(PHASE_PREVIEW_MOVED)
            check(currentHash(liveManifest) == journal.getProperty(KEY_NEW_MANIFEST_SHA256))
            check(currentHash(targetManifest) == oldHashes[targetManifest]) { "Interrupted target has changed" }
            // No phase is written between this move and COMMITTED, so a crash here leaves
            // PREVIEW_MOVED and recovery rolls all targets back.
            atomicMove(liveManifest, targetManifest)
            check(sha256(targetState.readBytes()) == journal.getProperty(KEY_NEW_STATE_SHA256))
            check(sha256(targetManifest.readBytes()) == journal.getProperty(KEY_NEW_MANIFEST_SHA256))
            targetPreview?.let { check(sha256(it.readBytes()) == journal.getProperty(KEY_NEW_PREVIEW_SHA256)) }
            updatePhase(transaction, journal, PHASE_COMMITTED); phaseHook(PHASE_COMMITTED)
            // deleteRecursively signals failure only through its ignored result. A COMMITTED
            // directory left behind is verified, deleted and counted in cleanedCommitted by the
            // next recover.
            transaction.deleteRecursively()
        } catch (e: Exception) { runCatching { recoverTransaction(transaction) }.onFailure { e.addSuppressed(it) }; throw e }
    }

    fun recover(): RecoveryReport = synchronized(transactionLock) {
        recoverPreparation()
        // listFiles returns null when the directory is missing or unreadable. That counts as one
        // failure, which makes commit refuse to start.
        val transactions = transactionsDir.listFiles() ?: return RecoveryReport(0, 0, 1)
        var restored = 0; var cleaned = 0; var failed = 0
        // A failure is counted rather than thrown. Deletion is the last step of
        // recoverTransaction, so a directory that fails recovery remains for a later pass.
        transactions.forEach { transaction ->
            runCatching { if (recoverTransaction(transaction)) cleaned++ else restored++ }
                .onFailure { failed++ }
        }
        return RecoveryReport(restored, cleaned, failed)
    }

    // Absent maps to null, so comparing with a recorded null hash means "still absent". A failed
    // read becomes an IOException.
    private fun currentHash(file: File) = when (val read = SaveFileRead.read(file)) {
        SaveFileRead.Absent -> null; is SaveFileRead.Present -> sha256(read.bytes)
        is SaveFileRead.Failed -> throw IOException(read.error)
    }

    // Removes staging directories from commits that never reached the atomic move. Any failed
    // check is swallowed and that directory is kept untouched.
    private fun recoverPreparation() {
        stagingDir.listFiles().orEmpty().forEach { staging -> runCatching {
            check(staging.canonicalFile.parentFile == stagingDir.canonicalFile && !Files.isSymbolicLink(staging.toPath()))
            val journal = readJournal(staging); check(journal.getProperty(KEY_PHASE) in setOf(PHASE_STAGING, PHASE_PREPARED))
            verifyUnchanged(journal, staging, KEY_TARGET_STATE, KEY_HAD_STATE, KEY_OLD_STATE_SHA256, OLD_STATE)
            verifyUnchanged(journal, staging, KEY_TARGET_MANIFEST, KEY_HAD_MANIFEST, KEY_OLD_MANIFEST_SHA256, OLD_MANIFEST)
            if (journal.getProperty(KEY_TARGET_PREVIEW) != null) {
                verifyUnchanged(journal, staging, KEY_TARGET_PREVIEW, KEY_HAD_PREVIEW, KEY_OLD_PREVIEW_SHA256, OLD_PREVIEW)
            }
            val files = checkNotNull(staging.listFiles())
            check(files.all { it.isFile && !Files.isSymbolicLink(it.toPath()) })
            // The journal is deleted last.
            files.sortedBy { it.name == JOURNAL }.forEach { check(it.delete()) }
            check(staging.delete()) }
        }
    }

    // Checks that an unpromoted staging left the target and its backup as recorded in the journal.
    private fun verifyUnchanged(journal: Properties, transaction: File, targetKey: String, hadKey: String, hashKey: String, oldName: String) {
        val target = resolveTarget(requireNotNull(journal.getProperty(targetKey)))
        val had = journal.getProperty(hadKey).also { require(it == "true" || it == "false") }
        val oldHash = journal.getProperty(hashKey); val old = File(transaction, oldName)
        if (had == "true") require(oldHash != null && oldHash.matches(Regex("[A-Fa-f0-9]{64}")))
        else { require(oldHash == null); check(SaveFileRead.read(old) is SaveFileRead.Absent) }
        // Example: with had false and no old hash, the check passes only while the target is still
        // absent.
        check(currentHash(target) == oldHash); if (old.exists()) check(currentHash(old) == oldHash)
    }

    // Returns true for an already committed transaction and false for one rolled back now or
    // earlier. It throws when the journal, backups or targets allow neither.
    private fun recoverTransaction(transaction: File): Boolean {
        val journal = readJournal(transaction); val phase = requireNotNull(journal.getProperty(KEY_PHASE))
        require(phase in setOf(PHASE_PREPARED, PHASE_STATE_MOVED, PHASE_PREVIEW_MOVED, PHASE_COMMITTED, PHASE_ROLLED_BACK))
        // Items follow promotion order, and their targets are re-resolved inside root and must
        // stay distinct.
        val protected = listOfNotNull(
            item(journal, transaction, KEY_TARGET_STATE, OLD_STATE, KEY_HAD_STATE, KEY_NEW_STATE_SHA256, KEY_OLD_STATE_SHA256),
            journal.getProperty(KEY_TARGET_PREVIEW)?.let {
                item(journal, transaction, KEY_TARGET_PREVIEW, OLD_PREVIEW, KEY_HAD_PREVIEW, KEY_NEW_PREVIEW_SHA256, KEY_OLD_PREVIEW_SHA256)
            },
            item(journal, transaction, KEY_TARGET_MANIFEST, OLD_MANIFEST, KEY_HAD_MANIFEST, KEY_NEW_MANIFEST_SHA256, KEY_OLD_MANIFEST_SHA256)
        ); require(protected.map { it.target.canonicalPath }.distinct().size == protected.size)
        // Unfinished phases roll back in two passes. The first checks every target and backup
        // before anything is touched, and the second restores.
        if (phase !in setOf(PHASE_COMMITTED, PHASE_ROLLED_BACK)) {
            protected.forEach { file ->
                if (file.hadOld) {
                    val recorded = journal.getProperty(file.oldKey)
                    // The measured backup hash replaces the journal value and is persisted before
                    // restoring, so the restore pass compares against what the backup really
                    // holds.
                    if (file.old.isFile) {
                        val actual = sha256(file.old.readBytes())
                        check(recorded == null || actual.equals(recorded, ignoreCase = true)) { "Recovery backup checksum mismatch" }
                        journal.setProperty(file.oldKey, actual)
                    } else check(file.target.matches(recorded)) { "Recovery backup is missing" }
                }
                // Each target must be absent, hold its old content, or hold its new content;
                // anything else is treated as another writer.
                if (!file.target.absent() && (!file.hadOld || !file.target.matches(journal.getProperty(file.oldKey))) && !file.target.matches(file.newHash)) throw IllegalStateException("Interrupted target has changed")
            }
            writeJournal(transaction, journal)
            // Only targets that differ from their backup are copied back, and targets without an
            // old version are deleted.
            protected.forEachIndexed { index, file ->
                if (file.hadOld) {
                    if (!file.target.matches(journal.getProperty(file.oldKey))) copyDurably(file.old, file.target)
                    check(file.target.matches(journal.getProperty(file.oldKey)))
                } else if (file.target.exists()) check(file.target.delete()) { "Could not remove interrupted target" }
                phaseHook("RECOVERED_$index")
            }
            // After ROLLED_BACK is written, a repeated pass only verifies the restored state.
            updatePhase(transaction, journal, PHASE_ROLLED_BACK)
        } else protected.forEach { file ->
            if (phase == PHASE_COMMITTED) check(file.target.matches(file.newHash)) { "Committed save could not be verified" }
            else if (file.hadOld) check(file.target.matches(journal.getProperty(file.oldKey))) else check(file.target.absent())
        }
        check(transaction.deleteRecursively()) { "Could not clean recovered transaction" }
        return phase == PHASE_COMMITTED
    }

    // Rejects a had value other than "true" or "false" and a missing target path.
    private fun item(journal: Properties, transaction: File, targetKey: String, oldName: String, hadKey: String, hashKey: String, oldKey: String): Item {
        val had = journal.getProperty(hadKey).also { require(it == "true" || it == "false") } == "true"
        val target = requireNotNull(journal.getProperty(targetKey)).let(::resolveTarget)
        return Item(target, File(transaction, oldName), had, journal.getProperty(hashKey), oldKey)
    }
    // False for a null hash or a non-file. The case-insensitive comparison also accepts lowercase
    // journal values.
    private fun File.matches(expected: String?) = expected != null && isFile && sha256(readBytes()).equals(expected, ignoreCase = true)
    private fun File.absent() = SaveFileRead.read(this) is SaveFileRead.Absent
    private fun updatePhase(transaction: File, journal: Properties, phase: String) { journal.setProperty(KEY_PHASE, phase); writeJournal(transaction, journal) }
    private fun writeJournal(transaction: File, journal: Properties) { val stream = ByteArrayOutputStream().also { journal.store(it, null) }; atomicWrite(File(transaction, JOURNAL), stream.toByteArray()) }
    private fun readJournal(transaction: File) = Properties().also { FileInputStream(File(transaction, JOURNAL)).use(it::load) }
    // Resolves both paths canonically, so the stored path is free of ".." and symbolic links.
    private fun File.relativePath() = root.canonicalFile.toPath().relativize(canonicalFile.toPath()).toString()
    private fun resolveTarget(relative: String) = File(root, relative).also(::requireInsideRoot)
    // Canonical paths resolve ".." and links before comparing, so root/a/../../x is rejected. Root
    // itself and anything under the two bookkeeping directories are rejected too.
    private fun requireInsideRoot(file: File) {
        val rootPath = root.canonicalFile.toPath(); val filePath = file.canonicalFile.toPath()
        require(filePath.startsWith(rootPath) && filePath != rootPath) { "Transaction target escapes session root" }
        require(!filePath.startsWith(transactionsDir.canonicalFile.toPath())) { "Transaction target escapes session root" }
        require(!filePath.startsWith(stagingDir.canonicalFile.toPath())) { "Transaction target escapes session root" }
    }
    private fun copyDurably(source: File, target: File) { atomicWrite(target, source.readBytes()) }
    // Writes a hidden, nanoTime-named temp file beside the target, syncs it to disk, then moves it
    // over the target. The finally removes the temp only if the move did not happen.
    private fun atomicWrite(target: File, bytes: ByteArray) { target.parentFile?.mkdirs(); val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.tmp"); try { temp.outputStream().use { it.write(bytes); it.flush(); it.fd.sync() }; atomicMove(temp, target) } finally { if (temp.exists()) temp.delete() } }
    // Falls back to a plain replacing move when the atomic move throws.
    private fun atomicMove(source: File, target: File) { target.parentFile?.mkdirs(); try { Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) } catch (e: Throwable) { Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING) } }
    // Uppercase hex, always 64 characters.
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
    // Example: "save 1/a" becomes "save_1_a".
    private fun safeName(value: String) = value.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "transaction" }

    companion object {
        /**
         * Held in the companion, so all instances in the process serialize on it, even those with
         * different roots.
         */
        private val transactionLock = Any()
        const val PHASE_STAGING = "STAGING"; const val PHASE_PREPARED = "PREPARED"; const val PHASE_STATE_MOVED = "STATE_MOVED"
        const val PHASE_PREVIEW_MOVED = "PREVIEW_MOVED"; const val PHASE_COMMITTED = "COMMITTED"; private const val PHASE_ROLLED_BACK = "ROLLED_BACK"
        private const val JOURNAL = "journal.properties"; private const val OLD_STATE = "old-state.bin"; private const val NEW_STATE = "new-state.bin"
        private const val OLD_MANIFEST = "old-manifest.json"; private const val NEW_MANIFEST = "new-manifest.json"; private const val OLD_PREVIEW = "old-preview.png"; private const val NEW_PREVIEW = "new-preview.png"
        private const val KEY_PHASE = "phase"; private const val KEY_TARGET_STATE = "targetState"; private const val KEY_TARGET_MANIFEST = "targetManifest"; private const val KEY_TARGET_PREVIEW = "targetPreview"
        private const val KEY_HAD_STATE = "hadState"; private const val KEY_HAD_MANIFEST = "hadManifest"; private const val KEY_HAD_PREVIEW = "hadPreview"
        private const val KEY_NEW_STATE_SHA256 = "newStateSha256"; private const val KEY_NEW_MANIFEST_SHA256 = "newManifestSha256"; private const val KEY_NEW_PREVIEW_SHA256 = "newPreviewSha256"
        private const val KEY_OLD_STATE_SHA256 = "oldStateSha256"; private const val KEY_OLD_MANIFEST_SHA256 = "oldManifestSha256"; private const val KEY_OLD_PREVIEW_SHA256 = "oldPreviewSha256"
    }
}
