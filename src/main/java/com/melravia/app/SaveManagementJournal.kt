/*
 * Applies a batch of file writes and deletes under root as a crash-recoverable transaction. commit
 * copies each target's old bytes and the new bytes into a staging directory, together with a
 * journal that records each path's expected old and new SHA-256 hex. It then moves that directory
 * atomically into the transaction directory, applies the changes and marks the journal committed.
 * recover runs first under the same process-wide lock. It discards staged work whose targets still
 * match, and it rolls back or validates any transaction directory it finds. hook is called with a
 * label at each step.
 */
package com.melravia.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

internal class SaveManagementJournal(private val root: File, private val hook: (String) -> Unit = {}) {
    // Transaction directories are named by the UUID of their staging directory, so the move in
    // commit lands in place.
    private val directory = File(root, ".save-management-transactions")
    private val stagingDirectory = File(root, ".save-management-staging")

    // Recovery runs before action, so action never sees a half-applied transaction; if recovery
    // throws, action does not run.
    @Throws(IOException::class)
    internal fun <T> exclusive(action: () -> T): T = synchronized(LOCK) { recover(); action() }

    @Throws(IOException::class)
    internal fun target(path: String): File {
        require(path.startsWith("sessions/") || path.startsWith("save-management/"))
        path.split('/').forEach { require(it.isNotBlank() && it != "." && it != "..") }
        val file = File(root, path); val rootPath = root.canonicalFile.toPath()
        // The canonical check catches escapes that the segment rules miss, and it also rejects
        // root itself.
        require(file.canonicalFile.toPath().startsWith(rootPath) && file.canonicalFile.toPath() != rootPath)
        var current: File? = file
        // Walks the parents by uncanonicalized path until it reaches root exactly, rejecting a
        // symbolic link at any level.
        while (current != null && current.toPath() != root.toPath()) { require(!Files.isSymbolicLink(current.toPath())); current = current.parentFile }
        return file
    }

    @Throws(IOException::class)
    fun recover() = synchronized(LOCK) {
        // Staged transactions never reached the targets; they are discarded once verified, otherwise left in place.
        stagingDirectory.listFiles().orEmpty().forEach { staging ->
            runCatching {
                val p = properties(File(staging, JOURNAL_FILE).readBytes())
                check(p.getProperty("phase") in listOf(STAGING, PREPARED))
                val count = p.getProperty("count").toInt(); require(count in 1..MAXIMUM_SELECTION)
                repeat(count) { index ->
                    val hadOld = p.getProperty("$index.hadOld")
                    require(hadOld == "true" || hadOld == "false")
                    val old = p.getProperty("$index.old"); val oldFile = File(staging, "$index.$OLD")
                    // A recorded old hash must be 64 hex characters; with no old hash there must
                    // be no old copy.
                    if (hadOld == "true") require(old != null && old.matches(Regex("[A-Fa-f0-9]{64}"))) else {
                        require(old == null); check(SaveFileRead.read(oldFile) is SaveFileRead.Absent)
                    }
                    // Discarding is allowed only while the target still has its pre-transaction
                    // hash, so nothing was applied.
                    check(hash(target(p.getProperty("$index.path"))) == old)
                    if (oldFile.exists()) check(hash(oldFile) == old)
                }; eraseOwned(staging, stagingDirectory)
            }
        }
        // Unlike staging, a failure here propagates and stops recovery.
        directory.mkdirs(); checkNotNull(directory.listFiles()).forEach { tx ->
            check(tx.isDirectory)
            if (checkNotNull(tx.listFiles()).isEmpty()) { check(tx.delete()); return@forEach }
            val journal = File(tx, JOURNAL_FILE); check(journal.isFile)
            // A committed journal only needs its targets checked against the new hashes; a
            // prepared one is undone.
            val p = properties(journal.readBytes()); val committed = p.getProperty("phase") == COMMITTED
            check(committed || p.getProperty("phase") == PREPARED)
            rollback(tx, p, validateCommitted = committed); eraseOwned(tx)
        }
    }

    // changes maps each path to new bytes, or to null for deletion. expected maps each path to its
    // current hash, or to null for absent. validateReadSet runs before staging, after preparing
    // and before marking committed.
    fun commit(changes: Map<String, ByteArray?>, expected: Map<String, String?>, validateReadSet: () -> Unit = {}) = synchronized(LOCK) {
        recover(); require(changes.isNotEmpty() && changes.size <= MAXIMUM_SELECTION)
        validateReadSet()
        // Current size plus new size per entry, plus the largest new file, plus 1 MiB. Current 100
        // with new 200, and absent with delete, gives 300 + 200 + 1048576 = 1049076.
        val required = changes.entries.sumOf { target(it.key).length() + (it.value?.size ?: 0) } + (changes.values.maxOfOrNull { it?.size ?: 0 } ?: 0) + 1_048_576
        if (root.usableSpace <= required) throw IllegalArgumentException("空间不足，请清理设备空间后重试")
        changes.keys.forEach { path -> if (hash(target(path)) != expected[path]) throw IllegalStateException("存档已变化，请重新核对") }
        val id = UUID.randomUUID().toString(); val staging = File(stagingDirectory, id); check(staging.mkdirs())
        val tx = File(directory, id)
        // Journal indexes follow the map's iteration order; the apply loop relies on the same
        // order from changes.keys.
        val journal = Properties().apply {
            setProperty("count", changes.size.toString()); setProperty("phase", STAGING)
            changes.entries.forEachIndexed { index, entry ->
                setProperty("$index.path", entry.key); setProperty("$index.hadOld", (expected[entry.key] != null).toString())
                expected[entry.key]?.let { setProperty("$index.old", it) }
                entry.value?.let { setProperty("$index.new", digest(it)) }
            }
        }
        write(File(staging, JOURNAL_FILE), encode(journal))
        hook(STAGING)
        changes.entries.forEachIndexed { index, entry ->
            val targetFile = target(entry.key); if (hash(targetFile) != journal.getProperty("$index.old")) error(UiResourceText.get(R.string.message_saves_have_changed_check_again, UiLanguage.CHINESE))
            // The old copy is hashed both as read and as written, so a bad staging write fails
            // here.
            journal.getProperty("$index.old")?.let { val old = targetFile.readBytes(); check(digest(old) == it); write(File(staging, "$index.$OLD"), old); check(hash(File(staging, "$index.$OLD")) == it) }
            entry.value?.let { write(File(staging, "$index.$NEW"), it); check(hash(File(staging, "$index.$NEW")) == journal.getProperty("$index.new")) }
            hook("staged:$index")
        }
        journal.setProperty("phase", PREPARED)
        write(File(staging, JOURNAL_FILE), encode(journal))
        hook("ready")
        validateReadSet()
        // Re-reading the prepared journal from disk confirms it round-trips before anything is
        // exposed.
        val stagedJournal = properties(File(staging, JOURNAL_FILE).readBytes()); check(stagedJournal == journal)
        changes.entries.forEachIndexed { index, _ ->
            journal.getProperty("$index.old")?.let { check(hash(File(staging, "$index.$OLD")) == it) }
            journal.getProperty("$index.new")?.let { check(hash(File(staging, "$index.$NEW")) == it) }
        }
        changes.keys.forEach { path -> if (hash(target(path)) != expected[path]) error(UiResourceText.get(R.string.message_saves_have_changed_check_again, UiLanguage.CHINESE)) }
        // Before this move a crash leaves only staging, which recover discards. After it, recover
        // must roll back.
        Files.move(staging.toPath(), tx.toPath(), StandardCopyOption.ATOMIC_MOVE); hook(PREPARED)
        var applied = false
        var failure: Exception? = null
        try {
            changes.keys.forEachIndexed { index, path ->
                val targetFile = target(path)
                // IllegalStateException here is caught below and leads to rollback.
                if (hash(targetFile) != journal.getProperty("$index.old")) throw IllegalStateException("存档在写入前变化，操作已停止")
                val value = changes[path]
                if (value == null) {
                    check(!targetFile.exists() || targetFile.delete())
                } else {
                    val staged = File(tx, "$index.$NEW").readBytes()
                    check(digest(staged) == journal.getProperty("$index.new"))
                    write(targetFile, staged)
                }
                // For a deletion both the hash and the "new" entry are null, so they match.
                if (hash(targetFile) != journal.getProperty("$index.new")) error("写入校验失败")
                hook("applied:$index")
            }
            // The committed phase is written only after every target is applied. From then on,
            // recover validates instead of rolling back.
            validateReadSet(); journal.setProperty("phase", COMMITTED); hook(COMMITTING); write(File(tx, JOURNAL_FILE), encode(journal)); applied = true
        } catch (error: Exception) { failure = error }
        if (applied) {
            // The committed journal is already on disk, so a failed cleanup is left for recover to
            // finish.
            try { hook(COMMITTED); eraseOwned(tx) } catch (ignored: Exception) { /* 成功状态已经持久化，后续只等待明确启动恢复清理。 */ }
        } else {
            // If rollback fails the transaction directory stays, and the next recover retries it.
            try { rollback(tx, journal); eraseOwned(tx) } catch (recovery: Exception) { throw IOException("存档恢复未完成，已保留恢复材料；请重启应用后重试", recovery) }
            throw IOException("操作未完成，原存档已还原，请重试", failure)
        }
    }

    @Throws(IOException::class)
    private fun rollback(tx: File, p: Properties, validateCommitted: Boolean = false) {
        val count = p.getProperty("count").toInt(); require(count in 1..MAXIMUM_SELECTION)
        for (index in count - 1 downTo 0) {
            val targetFile = target(p.getProperty("$index.path"))
            val current = hash(targetFile)
            val old = p.getProperty("$index.old")
            val committedHash = p.getProperty("$index.new")
            if (validateCommitted) { check(current == committedHash); continue }
            if (current == old) continue
            // A target matching neither hash was changed by something else, so restoring would
            // overwrite it.
            if (current != committedHash) error("恢复目标已变化，保留全部恢复材料")
            if (old == null) { check(!targetFile.exists() || targetFile.delete()) } else { val prior = File(tx, "$index.$OLD").readBytes(); check(digest(prior) == old); write(targetFile, prior) }
            check(hash(targetFile) == old)
        }
    }

    @Throws(IOException::class)
    private fun eraseOwned(tx: File, parent: File = directory) {
        // tx must be a direct, non-link child of parent, and every entry must be a plain file; a
        // nested directory makes the check fail.
        check(tx.canonicalFile.parentFile == parent.canonicalFile && !Files.isSymbolicLink(tx.toPath()))
        // Files with an extension go first so the journal is removed last.
        checkNotNull(tx.listFiles()).sortedBy { it.extension.isEmpty() }.forEach { check(it.isFile && !Files.isSymbolicLink(it.toPath()) && it.delete()) }
        check(tx.delete())
    }

    companion object {
        /**
         * Shared by every instance in the process, so two journals on the same root cannot
         * interleave.
         */
        private val LOCK = Any()
        private const val JOURNAL_FILE = "journal"
        private const val STAGING = "staging"
        private const val PREPARED = "prepared"
        private const val COMMITTING = "committing"
        private const val COMMITTED = "committed"
        private const val OLD = "old"
        private const val NEW = "new"
        private const val MAXIMUM_SELECTION = 50_000

        /**
         * Lowercase hex, two digits per byte; byte -1 becomes 255 and gives "ff".
         */
        internal fun hex(bytes: ByteArray): String = CharArray(bytes.size * 2).also { target -> bytes.forEachIndexed { index, byte -> val value = byte.toInt() and 0xFF; target[index * 2] = Character.forDigit(value ushr 4, 16); target[index * 2 + 1] = Character.forDigit(value and 15, 16) } }.concatToString()

        fun digest(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        /**
         * Absent files give null, which matches a null expected or old hash; read failures become
         * IOException.
         */
        fun hash(file: File): String? = when (val result = SaveFileRead.read(file)) { SaveFileRead.Absent -> null; is SaveFileRead.Present -> digest(result.bytes); is SaveFileRead.Failed -> throw IOException(result.error) }

        fun properties(bytes: ByteArray): Properties = Properties().apply { load(bytes.inputStream()) }

        fun encode(p: Properties) = ByteArrayOutputStream().also { p.store(it, null) }.toByteArray()

        fun write(file: File, bytes: ByteArray) {
            // The temporary file sits in the target's directory so the rename stays on one file
            // system.
            file.parentFile!!.mkdirs(); val temporary = File(file.parentFile, ".${file.name}.${UUID.randomUUID()}.tmp")
            try {
                // Syncing before the rename keeps a crash from exposing a renamed but unflushed
                // file.
                FileOutputStream(temporary).use { it.write(bytes); it.fd.sync() }
                try {
                    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: AtomicMoveNotSupportedException) {
                    // Plain replace where the file system has no atomic move.
                    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // Removes the temporary file only when the write or move failed; after a
                // successful move it no longer exists.
                if (temporary.exists()) temporary.delete()
            }
        }
    }
}
