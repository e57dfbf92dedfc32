/*
 * Keeps one small properties file per game and save kind, recording whether the latest save
 * attempt for it was confirmed, failed or left unverified. beginAttempt writes a PENDING record
 * and returns an attempt token. failAttempt and completeAttempt move that record to FAILED,
 * UNVERIFIED or VERIFIED only while it still matches the token exactly, and markReviewed moves a
 * record to REVIEWED after writing a separate review file. Each public read and write runs under a
 * lock on a ProcessState shared per notice directory, whose fallback map holds in-memory records
 * that override disk whenever a write or read-back fails. Listeners registered through subscribe
 * are called after each mutation, outside that lock.
 */
package com.melravia.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes
import java.util.Base64
import java.util.Properties
import java.util.UUID

/**
 * writeFile and clock are constructor parameters so the write routine and the timestamp source can
 * be replaced; every notice and review file is written through writeFile.
 */
class SavePersistenceNoticeStore(
    filesDir: File,
    private val writeFile: (File, ByteArray) -> Unit = ::writeSavePersistenceNoticeAtomically,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val root = File(filesDir, "save-persistence-notices")
    /**
     * Normalizing the absolute path lets stores built with different spellings of the same
     * directory, such as a relative path and an absolute one, share one ProcessState.
     */
    private val rootKey = root.absoluteFile.toPath().normalize().toString()

    // Stores that share a notice directory within the process share fallback records and listeners.
    private val process = synchronized(PROCESSES) {
        PROCESSES.getOrPut(rootKey) { ProcessState() }
    }

    /**
     * Records come from a disk scan merged with fallback entries, so unreadable placeholders can
     * appear here too; sorting by createdAt and then noticeId gives a stable order even when two
     * notices share a timestamp.
     */
    fun pending(gameId: String? = null): List<SavePersistenceNotice> {
        return synchronized(process) {
            currentRecords().values
                .filter { it.unresolved && (gameId == null || it.gameId == gameId) }
                .sortedWith(compareBy<SavePersistenceNotice> { it.createdAt }.thenBy { it.noticeId })
        }
    }

    /**
     * The returned function unregisters this listener; because listeners live in a set,
     * subscribing the same function instance twice registers it only once.
     */
    fun subscribe(listener: () -> Unit): () -> Unit {
        synchronized(process) { process.listeners.add(listener) }
        return {
            synchronized(process) { process.listeners.remove(listener) }
        }
    }

    fun beginAttempt(
        gameId: String,
        coreId: String?,
        kind: SavePersistenceNoticeKind,
        sessionId: String,
        generation: Long,
        operationId: String,
        intendedPayloadSha256: String?,
        intendedProgressSha256: String?,
        pairedRamVerified: Boolean = false
    ): SavePersistenceAttempt {
        require(gameId.isNotBlank() && sessionId.isNotBlank() && operationId.isNotBlank())
        require(generation >= 0)
        // RAM notices never carry a coreId, and AUTO_STATE notices need a non-blank one because
        // noticeFile builds the AUTO_STATE file name from it.
        require(
            kind == SavePersistenceNoticeKind.RAM && coreId == null ||
                kind == SavePersistenceNoticeKind.AUTO_STATE && !coreId.isNullOrBlank()
        )
        val key = Key(gameId, coreId, kind)
        val result = synchronized(process) {
            val existing = current(key)
            // An unreadable record, or an unresolved one from another session or generation, is left untouched.
            val mutable = existing == null || existing.readable && (
                !existing.unresolved ||
                    existing.sessionId == sessionId && existing.generation == generation
                )
            // The timestamp never moves backwards past the existing record: if the clock reads
            // 1000 but updatedAt is 1200, 1200 is used, which keeps updatedAt >= createdAt as
            // decode requires.
            val timestamp = maxOf(clock(), existing?.updatedAt ?: 0L)
            // A retry against an unresolved record keeps its noticeId and createdAt, so it updates
            // the same notice; an absent or resolved record gets a new UUID. A fresh revision is
            // drawn every time, so tokens from earlier attempts stop matching.
            val noticeId = if (mutable) existing?.takeIf { it.unresolved }?.noticeId ?: UUID.randomUUID().toString() else null
            val revision = if (mutable) UUID.randomUUID().toString() else null
            if (mutable) {
                // pairedRamVerified is forced to false for RAM notices, because decode rejects a
                // RAM record with the flag set.
                val notice = SavePersistenceNotice(
                    noticeId = requireNotNull(noticeId),
                    revision = requireNotNull(revision),
                    gameId = gameId,
                    coreId = coreId,
                    kind = kind,
                    status = SavePersistenceNoticeStatus.PENDING,
                    sessionId = sessionId,
                    generation = generation,
                    operationId = operationId,
                    createdAt = existing?.takeIf { it.unresolved }?.createdAt ?: timestamp,
                    updatedAt = timestamp,
                    pairedRamVerified = kind == SavePersistenceNoticeKind.AUTO_STATE && pairedRamVerified,
                    readable = true,
                    intendedPayloadSha256 = intendedPayloadSha256,
                    intendedProgressSha256 = intendedProgressSha256
                )
                // If the write fails, this same PENDING notice is kept in fallback, marked
                // unreadable.
                persist(key, notice, notice)
            } else if (existing?.readable == false) {
                // Copying an unreadable record into fallback keeps this key reported as unreadable
                // even if a later disk read succeeds, since current() and currentRecords() prefer
                // fallback over any readable disk record.
                process.fallback[key] = existing
            }
            // The token is returned even when mutable is false; its noticeId and revision are then
            // null, so later fail or complete calls with it change nothing.
            SavePersistenceAttempt(
                gameId,
                coreId,
                kind,
                sessionId,
                generation,
                operationId,
                intendedPayloadSha256,
                intendedProgressSha256,
                noticeId,
                mutable,
                revision
            )
        }
        // Listeners run after the lock is released, so listener code never runs while the process
        // state is held.
        publish()
        return result
    }

    /**
     * A token that no longer matches the current record is ignored silently, but listeners are
     * still notified.
     */
    fun failAttempt(attempt: SavePersistenceAttempt, failureCode: String) {
        synchronized(process) {
            val current = matching(attempt)?.second ?: return@synchronized
            val failed = current.copy(
                revision = UUID.randomUUID().toString(),
                status = SavePersistenceNoticeStatus.FAILED,
                updatedAt = maxOf(clock(), current.updatedAt),
                failureCode = failureCode
            )
            persist(keyOf(current), failed, failed)
        }
        publish()
    }

    fun completeAttempt(attempt: SavePersistenceAttempt, receipt: SavePersistenceReceipt?): Boolean {
        // Verification needs both intended digests and a receipt whose payload and progress
        // digests both match them, ignoring case; a null receipt always yields false.
        val verified = receipt != null &&
            attempt.intendedPayloadSha256 != null &&
            attempt.intendedProgressSha256 != null &&
            receipt.payloadSha256.equals(attempt.intendedPayloadSha256, ignoreCase = true) &&
            receipt.progressSha256.equals(attempt.intendedProgressSha256, ignoreCase = true)
        synchronized(process) {
            val current = matching(attempt)?.second ?: return@synchronized
            val unverified = current.copy(
                revision = UUID.randomUUID().toString(),
                status = SavePersistenceNoticeStatus.UNVERIFIED,
                updatedAt = maxOf(clock(), current.updatedAt),
                failureCode = if (verified) "NOTICE_COMPLETION_UNRECORDED" else "NOTICE_READBACK_UNCONFIRMED"
            )
            val replacement = if (verified) unverified.copy(
                status = SavePersistenceNoticeStatus.VERIFIED,
                failureCode = null
            ) else unverified
            // For example, a verified completion whose write fails leaves an unreadable UNVERIFIED
            // record with NOTICE_COMPLETION_UNRECORDED in fallback rather than the VERIFIED one.
            persist(keyOf(current), replacement, unverified)
        }
        publish()
        // The return value reflects only the receipt check, not whether the notice was persisted.
        return verified
    }

    fun markReviewed(noticeId: String, revision: String): SaveNoticeUpdateResult {
        val result = synchronized(process) {
            // singleOrNull returns null when no unresolved record matches, or when more than one
            // does, and either case is reported as NOTICE_CHANGED.
            val current = currentRecords().values
                .singleOrNull { it.noticeId == noticeId && it.revision == revision && it.unresolved }
                ?: return@synchronized SaveNoticeUpdateResult(false, false, "NOTICE_CHANGED")
            if (!current.readable) return@synchronized SaveNoticeUpdateResult(false, false, "NOTICE_UNREADABLE")
            val reviewed = current.copy(
                revision = UUID.randomUUID().toString(),
                status = SavePersistenceNoticeStatus.REVIEWED,
                updatedAt = maxOf(clock(), current.updatedAt)
            )
            // The review record is written once and read back before the notice itself is resolved.
            try {
                // The file name includes the new revision, so each review gets its own file under
                // the reviewed directory, which the scan skips.
                val target = File(File(root, "reviewed"), "${current.noticeId}-${reviewed.revision}.properties")
                val properties = Properties()
                // The review file is the encoded reviewed notice plus the status and revision it
                // was reviewed from.
                properties.load(ByteArrayInputStream(encode(reviewed)))
                properties.setProperty("reviewedFromStatus", current.status.name)
                properties.setProperty("reviewedFromRevision", current.revision)
                val bytes = ByteArrayOutputStream().also { properties.store(it, null) }.toByteArray()
                require(bytes.size <= MAX_NOTICE_BYTES)
                // An existing review file is never overwritten; a collision fails the review
                // instead.
                check(!target.exists())
                writeFile(target, bytes)
                // The read-back must match byte for byte, because both sides are the same
                // serialized array.
                check(readNoticeBytes(target).contentEquals(bytes))
            } catch (_: Exception) {
                // Pinning the record as unreadable makes later markReviewed calls with the same
                // revision return NOTICE_UNREADABLE.
                process.fallback[keyOf(current)] = current.copy(readable = false)
                return@synchronized SaveNoticeUpdateResult(false, false, "NOTICE_REVIEW_UNRECORDED")
            }
            // If the REVIEWED write fails, the fallback keeps the prior notice under a new
            // revision, so the caller's revision no longer matches and it must re-read before
            // reviewing again.
            persist(keyOf(current), reviewed, current.copy(revision = UUID.randomUUID().toString()))
        }
        publish()
        return result
    }

    /**
     * The token must match every identity field, including revision and both digests, so any
     * intervening write makes an older token stale.
     */
    private fun matching(attempt: SavePersistenceAttempt): Pair<Key, SavePersistenceNotice>? {
        if (!attempt.ownsRecord) return null
        val key = Key(attempt.gameId, attempt.coreId, attempt.kind)
        val current = current(key) ?: return null
        return current.takeIf {
            it.readable && it.unresolved &&
                it.noticeId == attempt.noticeId &&
                it.sessionId == attempt.sessionId &&
                it.generation == attempt.generation &&
                it.operationId == attempt.operationId &&
                it.revision == attempt.noticeRevision &&
                it.intendedPayloadSha256 == attempt.intendedPayloadSha256 &&
                it.intendedProgressSha256 == attempt.intendedProgressSha256
        }?.let { key to it }
    }

    /**
     * unresolvedOnFailure is what callers see, marked unreadable, if the write or read-back fails.
     */
    private fun persist(
        key: Key,
        next: SavePersistenceNotice,
        unresolvedOnFailure: SavePersistenceNotice
    ): SaveNoticeUpdateResult = try {
        val bytes = encode(next)
        require(bytes.size <= MAX_NOTICE_BYTES)
        writeFile(noticeFile(key), bytes)
        // The decoded file is compared with next rather than raw bytes, because Properties.store
        // writes a timestamp comment that differs on each call; decode always sets readable to
        // true, so next is compared with that flag set.
        check(readDisk(key) == next.copy(readable = true))
        // The fallback is cleared only after a matching read-back, so disk becomes the source of
        // truth again only once it is confirmed.
        process.fallback.remove(key)
        SaveNoticeUpdateResult(true, true)
    } catch (_: Exception) {
        process.fallback[key] = unresolvedOnFailure.copy(readable = false)
        SaveNoticeUpdateResult(false, false, "NOTICE_PERSIST_FAILED")
    }

    private fun current(key: Key): SavePersistenceNotice? {
        val disk = readDisk(key)
        // An unreadable disk record always wins; otherwise a fallback entry overrides the disk
        // record, and null means neither exists.
        return if (disk?.readable == false) disk else process.fallback[key] ?: disk
    }

    private fun currentRecords(): Map<Key, SavePersistenceNotice> {
        val records = mutableMapOf<Key, SavePersistenceNotice>()
        try {
            require(Files.readAttributes(root.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).isDirectory)
            // listFiles returns null on an I/O error, which is turned into an exception so the
            // scan reports failure instead of an empty list.
            val entries = root.listFiles() ?: throw IOException("NOTICE_SCAN_FAILED")
            for (directory in entries.filterNot { it.name == "reviewed" }) {
                // Directory names that do not round-trip through the name encoding are skipped
                // rather than reported.
                val gameId = decodeName(directory.name) ?: continue
                val files = if (directory.isDirectory && !Files.isSymbolicLink(directory.toPath())) {
                    directory.listFiles()
                } else {
                    null
                }
                // A game entry that is not a real directory, is a symbolic link, or cannot be
                // listed is reported as one unreadable RAM placeholder for that game.
                if (files == null) {
                    val ram = Key(gameId, null, SavePersistenceNoticeKind.RAM)
                    records[ram] = unreadable(ram, directory)
                    continue
                }
                // Only ram.properties and auto-<encoded core>.properties are recognized; other
                // files are ignored.
                for (file in files.filter { it.name.endsWith(".properties") }) {
                    val key = when {
                        file.name == "ram.properties" -> Key(gameId, null, SavePersistenceNoticeKind.RAM)
                        file.name.startsWith("auto-") -> Key(
                            gameId,
                            decodeName(file.name.removePrefix("auto-").removeSuffix(".properties")) ?: continue,
                            SavePersistenceNoticeKind.AUTO_STATE
                        )
                        else -> continue
                    }
                    readDisk(key)?.let { records[key] = it }
                }
            }
        } catch (_: NoSuchFileException) {
        } catch (_: Exception) {
            // Any other scan failure yields a single placeholder tied to the root directory, so
            // callers see that something is wrong instead of an empty list; a missing root simply
            // means no records.
            val sentinel = Key("", null, SavePersistenceNoticeKind.RAM)
            records[sentinel] = unreadable(sentinel, root)
        }
        // Fallback records override disk state unless the disk record is unreadable.
        process.fallback.forEach { (key, notice) ->
            if (records[key]?.readable != false) records[key] = notice
        }
        return records
    }

    /**
     * A missing file yields null, and any other read or decode failure yields an unreadable
     * placeholder.
     */
    private fun readDisk(key: Key): SavePersistenceNotice? {
        val file = noticeFile(key)
        return try {
            decode(readNoticeBytes(file), key)
        } catch (_: NoSuchFileException) {
            null
        } catch (_: Exception) {
            unreadable(key, file)
        }
    }

    private fun readNoticeBytes(target: File): ByteArray {
        // Symbolic links at the root or at the file's own directory are refused, as is a file that
        // is not regular or is over the size limit.
        require(!Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(target.parentFile.toPath()))
        val attributes = Files.readAttributes(target.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(attributes.isRegularFile && attributes.size() <= MAX_NOTICE_BYTES)
        val buffer = ByteArrayOutputStream()
        target.inputStream().use { input ->
            val chunk = ByteArray(1024)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) return buffer.toByteArray()
                // The limit is checked again while reading, so a file that grows after the size
                // check is still rejected once it passes 16384 bytes.
                require(buffer.size() + read <= MAX_NOTICE_BYTES)
                buffer.write(chunk, 0, read)
            }
        }
    }

    private fun unreadable(key: Key, target: File): SavePersistenceNotice {
        // The noticeId comes from a hash of the path, so the same bad file keeps the same id
        // across scans; the revision includes length and modification time and changes when the
        // file does.
        val pathHash = SaveCoordinator.sha256(target.absolutePath.toByteArray())
        val timestamp = target.lastModified().coerceAtLeast(0)
        return SavePersistenceNotice(
            noticeId = "unreadable-$pathHash",
            revision = "$pathHash-${target.length()}-${target.lastModified()}",
            gameId = key.gameId,
            coreId = key.coreId,
            kind = key.kind,
            status = SavePersistenceNoticeStatus.UNVERIFIED,
            sessionId = "",
            generation = 0,
            operationId = "",
            createdAt = timestamp,
            updatedAt = timestamp,
            pairedRamVerified = false,
            readable = false,
            failureCode = "NOTICE_UNREADABLE"
        )
    }

    private fun encode(value: SavePersistenceNotice): ByteArray {
        val properties = Properties()
        mapOf(
            "schemaVersion" to "1",
            "noticeId" to value.noticeId,
            "revision" to value.revision,
            "gameId" to value.gameId,
            "kind" to value.kind.name,
            "status" to value.status.name,
            "sessionId" to value.sessionId,
            "generation" to value.generation.toString(),
            "operationId" to value.operationId,
            "createdAt" to value.createdAt.toString(),
            "updatedAt" to value.updatedAt.toString(),
            "pairedRamVerified" to value.pairedRamVerified.toString()
        ).forEach { (key, stored) -> properties.setProperty(key, stored) }
        // Optional fields are written only when set, so decode reads absent keys back as null and
        // the read-back comparison in persist holds.
        value.coreId?.let { properties.setProperty("coreId", it) }
        value.failureCode?.let { properties.setProperty("failureCode", it) }
        value.intendedPayloadSha256?.let { properties.setProperty("intendedPayloadSha256", it) }
        value.intendedProgressSha256?.let { properties.setProperty("intendedProgressSha256", it) }
        return ByteArrayOutputStream().also { properties.store(it, null) }.toByteArray()
    }

    private fun decode(bytes: ByteArray, key: Key): SavePersistenceNotice {
        val properties = Properties().also { it.load(ByteArrayInputStream(bytes)) }
        fun required(name: String): String =
            requireNotNull(properties.getProperty(name)).also { require(it.isNotBlank()) }
        fun digest(name: String): String? = properties.getProperty(name)?.also {
            require(it.matches(Regex("[0-9a-fA-F]{64}")))
        }
        require(required("schemaVersion") == "1")
        val notice = SavePersistenceNotice(
            noticeId = required("noticeId"),
            revision = required("revision"),
            gameId = required("gameId"),
            coreId = properties.getProperty("coreId"),
            kind = SavePersistenceNoticeKind.valueOf(required("kind")),
            status = SavePersistenceNoticeStatus.valueOf(required("status")),
            sessionId = required("sessionId"),
            generation = required("generation").toLong(),
            operationId = required("operationId"),
            createdAt = required("createdAt").toLong(),
            updatedAt = required("updatedAt").toLong(),
            pairedRamVerified = when (required("pairedRamVerified")) {
                "true" -> true
                "false" -> false
                else -> error("NOTICE_INVALID_FLAG")
            },
            readable = true,
            failureCode = properties.getProperty("failureCode"),
            intendedPayloadSha256 = digest("intendedPayloadSha256"),
            intendedProgressSha256 = digest("intendedProgressSha256")
        )
        // The record must belong to the file it came from, have non-negative counters with
        // updatedAt not before createdAt, use canonical lowercase UUIDs for noticeId and revision,
        // and set pairedRamVerified only for AUTO_STATE.
        require(
            keyOf(notice) == key &&
                notice.generation >= 0 &&
                notice.createdAt >= 0 &&
                notice.updatedAt >= notice.createdAt &&
                UUID.fromString(notice.noticeId).toString() == notice.noticeId &&
                UUID.fromString(notice.revision).toString() == notice.revision &&
                (notice.kind == SavePersistenceNoticeKind.AUTO_STATE || !notice.pairedRamVerified)
        )
        return notice
    }

    /**
     * Files are laid out as <root>/<encoded gameId>/ram.properties or <root>/<encoded
     * gameId>/auto-<encoded coreId>.properties.
     */
    private fun noticeFile(key: Key): File = File(root, encodeName(key.gameId)).let { gameRoot ->
        when (key.kind) {
            SavePersistenceNoticeKind.RAM -> File(gameRoot, "ram.properties")
            else -> {
                val coreId = requireNotNull(key.coreId)
                File(gameRoot, "auto-${encodeName(coreId)}.properties")
            }
        }
    }

    private fun keyOf(notice: SavePersistenceNotice) = Key(notice.gameId, notice.coreId, notice.kind)

    /**
     * URL-safe Base64 without padding keeps file names to letters, digits, '-' and '_', whatever
     * characters the ids contain.
     */
    private fun encodeName(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray())

    // Only names that round-trip to the same encoding are accepted.
    private fun decodeName(value: String): String? = runCatching {
        // Invalid Base64, blank text or a non-canonical encoding throws, which runCatching turns
        // into null.
        String(Base64.getUrlDecoder().decode(value)).also {
            require(it.isNotBlank() && encodeName(it) == value)
        }
    }.getOrNull()

    private fun publish() {
        // The listener set is copied under the lock so that subscribing or unsubscribing during
        // delivery cannot disturb the loop; exceptions from one listener are swallowed and the
        // rest still run.
        val listeners = synchronized(process) { process.listeners.toList() }
        listeners.forEach { listener -> runCatching { listener() } }
    }

    private data class Key(
        val gameId: String,
        val coreId: String?,
        val kind: SavePersistenceNoticeKind
    )

    /**
     * One ProcessState is shared by every store using the same rootKey; fallback keeps insertion
     * order and maps each key to its overriding record.
     */
    private class ProcessState {
        val fallback = linkedMapOf<Key, SavePersistenceNotice>()
        val listeners = linkedSetOf<() -> Unit>()
    }

    internal companion object {
        /**
         * The 16 KiB limit applies both to encoded output before writing and to every file read.
         */
        private const val MAX_NOTICE_BYTES = 16 * 1024
        /**
         * Entries stay for the life of the process unless forgetProcessForTest removes them.
         */
        private val PROCESSES = linkedMapOf<String, ProcessState>()

        /**
         * This rebuilds the same normalized key that the constructor computes as rootKey, so the
         * next store for this directory starts with empty fallback and listener state.
         */
        internal fun forgetProcessForTest(filesDir: File) {
            synchronized(PROCESSES) {
                PROCESSES.remove(
                    File(filesDir, "save-persistence-notices").absoluteFile.toPath().normalize().toString()
                )
            }
        }
    }
}
