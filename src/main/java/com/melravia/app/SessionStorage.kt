/*
 * Manages one game's save data under the app's private files directory: canonical SaveRAM with its
 * manifest, undo checkpoints, timestamped backups, automatic, quick, manual and protection states,
 * and persistence notices. Construction runs journal and transaction recovery and then legacy
 * migrations. Any failure, or a legacy conflict, leaves writes frozen, and the save, state and
 * slot writers call requireWritable before they touch disk. Reads check payloads against their
 * sidecar manifests (kind, game, slot, size, checksum) and return null or a Blocked result instead
 * of unchecked bytes. Payload and manifest pairs are written through the transaction store, single
 * files through atomicWrite, and the synchronized methods serialize changes on one instance.
 */
package com.melravia.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists every file that a SaveRAM maintenance clear removes: the canonical payload and manifest,
 * the undo pair, per-core and fixed-name .sav files, and every regular file in the backup
 * directory. linkedSetOf drops the repeat when safeCoreId is gpsp or mgba, and distinct removes
 * any other duplicate path.
 */
internal fun saveRamMaintenanceTargets(
    sessionDir: File,
    backupDir: File,
    safeCoreId: String,
): List<File> = buildList {
    add(File(sessionDir, "game.sav"))
    add(File(sessionDir, "game.sav.json"))
    add(File(sessionDir, "sram-undo.sav"))
    add(File(sessionDir, "sram-undo.json"))
    for (candidate in linkedSetOf("$safeCoreId.sav", "gpsp.sav", "mgba.sav")) {
        add(File(sessionDir, candidate))
    }
    // listFiles gives null when the directory is missing or unreadable; orEmpty turns that into no
    // entries, and the filter skips subdirectories.
    backupDir.listFiles().orEmpty().filter(File::isFile).forEach(::add)
}.distinct()

/**
 * Deletes each target that exists and stops at the first one that cannot be removed; files deleted
 * before that stay deleted. Any exception, including that stop, comes back as an unsuccessful
 * SaveStorageWrite and is not thrown.
 */
internal fun clearSaveRamMaintenanceTargets(
    sessionDir: File,
    backupDir: File,
    safeCoreId: String,
): SaveStorageWrite = runCatching {
    saveRamMaintenanceTargets(sessionDir, backupDir, safeCoreId).forEach { target ->
        if (target.exists() && !target.delete()) {
            throw IllegalStateException("Unable to remove SaveRAM maintenance file: ${target.name}")
        }
    }
    SaveStorageWrite(true)
}.getOrElse { error -> SaveStorageWrite(false, error) }

/**
 * Writes the bytes to a hidden temp file in the same directory, syncs it, and moves it over the
 * target, so readers see either the old file or the whole new one. The require rejects a symlink
 * at the target, its parent or its grandparent, and a target that lacks either of those
 * directories fails here before anything is written.
 */
internal fun writeSavePersistenceNoticeAtomically(
    target: File,
    bytes: ByteArray,
) {
    require(
        !Files.isSymbolicLink(target.toPath()) &&
            !Files.isSymbolicLink(target.parentFile.toPath()) &&
            !Files.isSymbolicLink(target.parentFile.parentFile.toPath()),
    )
    target.parentFile?.mkdirs()
    // The random UUID keeps two concurrent writers to the same target from sharing one temp file.
    val temporary = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.tmp")
    try {
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.flush()
            // Syncing before the move means that a crash after the rename cannot expose an empty
            // or partial file.
            output.fd.sync()
        }
        // Fall back to a plain replace when the file system cannot move atomically.
        runCatching {
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.recoverCatching {
            // If this plain replace also fails, getOrThrow rethrows that error to the caller.
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.getOrThrow()
    } finally {
        // The temp file is left behind only when the write or the move failed; after a successful
        // move it no longer exists.
        if (temporary.exists()) temporary.delete()
    }
}

/**
 * Stores game-specific data inside the application's private storage.
 */
class SessionStorage(
    context: Context,
    gameId: String,
    coreId: String,
    val persistenceSessionId: String = UUID.randomUUID().toString(),
) {
    /**
     * Handed to LegacySaveRamMigration as the root it works from.
     */
    private val storageRoot = context.filesDir
    /**
     * The unsanitized id is compared with the gameId in manifests and written into new ones; file
     * paths use safeGameId.
     */
    private val originalGameId = gameId
    /**
     * Stamped onto each persistence attempt; advancePersistenceGeneration increments it and
     * beginPersistenceAttempt reads it under the same lock.
     */
    private var persistenceGeneration = 0L
    /**
     * Lazy, so the game library is read only when SaveRAM identity is first assessed; if no entry
     * has this id, null is passed to GbaSaveIdentity.target.
     */
    private val identityTarget by lazy {
        GbaSaveIdentity.target(context, GameLibrary(context).all().firstOrNull { it.id == gameId })
    }
    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
     * so "a/b c" gives "a_b_c" and the id cannot contain a slash; a blank result becomes "game".
     */
    private val safeGameId = gameId.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "game" }
    private val safeCoreId = coreId.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "core" }
    /**
     * Created during construction so that the files and directories declared below have a parent.
     */
    private val sessionDir = File(context.filesDir, "sessions/$safeGameId").apply { mkdirs() }
    private val manualPosition by lazy { ManualSnapshotSelectionStore(sessionDir) }
    fun selectedManualPosition(): Int = manualPosition.current
    fun selectManualPosition(position: Int) = manualPosition.select(position)
    private val backupDir = File(sessionDir, "sram-backups").apply { mkdirs() }

    private val saveRamFile = File(sessionDir, "game.sav")
    private val saveRamManifestFile = File(sessionDir, "game.sav.json")
    private val saveRamUndoFile = File(sessionDir, "sram-undo.sav")
    private val saveRamUndoManifestFile = File(sessionDir, "sram-undo.json")
    /**
     * State files carry the core id, so two cores used for the same game keep separate automatic
     * and quick states.
     */
    private val autoStateFile = File(sessionDir, "$safeCoreId.auto.state")
    private val quickStateFile = File(sessionDir, "$safeCoreId.quick.state")
    private val slotsDir = File(sessionDir, "slots").apply { mkdirs() }
    private val manifestDir = File(sessionDir, "state-manifests").apply { mkdirs() }
    private val protectionDir = File(sessionDir, "protection").apply { mkdirs() }
    private val protectionIndexFile = File(protectionDir, "index.json")
    /**
     * Unlike the other directories, this one is created only when an archive is written.
     */
    private val compatibilityDir = File(sessionDir, "compatibility-backups")
    /**
     * Commits a payload with its manifest, and optionally a screenshot, as one unit; a recover()
     * report with failures freezes writes.
     */
    private val transactionStore = RecoverableFileTransactionStore(sessionDir)
    /**
     * Notices are kept at the files root, outside this game's session directory.
     */
    val persistenceNotices = SavePersistenceNoticeStore(context.filesDir)

    /**
     * The check throws IllegalStateException at Long.MAX_VALUE instead of letting the counter
     * wrap.
     */
    @Synchronized
    fun advancePersistenceGeneration() {
        check(persistenceGeneration < Long.MAX_VALUE)
        persistenceGeneration += 1
    }

    /**
     * Opens a notice for a pending write, with checksums of what storage should hold once the
     * write succeeds. For RAM, the incoming bytes are first merged into the current verified
     * canonical SaveRAM, and the second checksum covers only the parsed RAM region (null if
     * parsing fails). For other kinds both checksums cover the raw bytes. If reading or merging
     * throws, both checksums are null. The core id is recorded only for AUTO_STATE.
     */
    @Synchronized
    internal fun beginPersistenceAttempt(
        kind: SavePersistenceNoticeKind,
        operationId: String,
        bytes: ByteArray,
        pairedRamVerified: Boolean,
    ): SavePersistenceAttempt {
        val finalBytes = runCatching {
            if (kind == SavePersistenceNoticeKind.RAM) mergeSaveRam(readVerifiedCanonicalSaveRam(), bytes) else bytes
        }.getOrNull()
        return persistenceNotices.beginAttempt(
            originalGameId,
            safeCoreId.takeIf { kind == SavePersistenceNoticeKind.AUTO_STATE },
            kind,
            persistenceSessionId,
            persistenceGeneration,
            operationId,
            finalBytes?.let { SaveCoordinator.sha256(it) },
            finalBytes?.let { if (kind == SavePersistenceNoticeKind.RAM) GbaSaveImage.parse(it)?.ram else it }
                ?.let { SaveCoordinator.sha256(it) },
            pairedRamVerified,
        )
    }

    /**
     * Closes a notice. A failed write is recorded with its code, SAVE_WRITE_FAILED by default, and
     * returns false. On success, the data now on disk is read back (strict canonical SaveRAM, or
     * the automatic state) and hashed into a receipt the same way beginPersistenceAttempt hashed
     * its expected data. A failed read or parse leaves the receipt null, and the notice store
     * decides the result.
     */
    internal fun finishPersistenceAttempt(
        attempt: SavePersistenceAttempt,
        successful: Boolean,
        failureCode: String?,
        coreBuild: CoreBuildIdentity,
    ): Boolean {
        if (!successful) {
            persistenceNotices.failAttempt(attempt, failureCode ?: "SAVE_WRITE_FAILED")
            return false
        }
        val receipt = runCatching {
            val checkpoint = requireNotNull(
                if (attempt.kind == SavePersistenceNoticeKind.RAM) {
                    readCanonicalSaveRamStrict()
                } else {
                    // An automatic state written under another operation id gives null, so the
                    // receipt only covers this attempt's own write.
                    readStateAsset(SaveAssetKind.AUTO_STATE, coreBuild, null)
                        ?.takeIf { it.ref.sourceOperationId == attempt.operationId }
                        ?.bytes
                }
            )
            SavePersistenceReceipt(
                SaveCoordinator.sha256(checkpoint),
                SaveCoordinator.sha256(
                    if (attempt.kind == SavePersistenceNoticeKind.RAM) {
                        requireNotNull(GbaSaveImage.parse(checkpoint)).ram
                    } else checkpoint
                ),
            )
        }.getOrNull()
        return persistenceNotices.completeAttempt(attempt, receipt)
    }

    /**
     * Set by migrateLegacySaveRam. While it is true, SaveRAM inspection is blocked, writes are
     * frozen and maintenance clearing refuses to run.
     */
    var legacySaveRamConflict: Boolean = false
        private set
    /**
     * A hold on writes set by freezeWrites, holdStartupWrites or a legacy conflict; only
     * releaseStartupWrites and completeVerifiedRecovery clear it.
     */
    var startupWritesHeld: Boolean = false
        private set
    /**
     * True only while adoptLegacyQuickState is inside writeStateAsset, which lets that copy bypass
     * the three-target manual limit.
     */
    private var adoptingExistingQuick = false
    // Any startup failure keeps all writes frozen.
    private var initializationFailure: Throwable? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so journal recovery
     * finishes before startupRecovery below is computed.
     */
    init {
        runCatching { SaveManagementJournal(context.filesDir).recover() }
            .onFailure { initializationFailure = it }
    }

    /**
     * Transaction recovery runs only when journal recovery succeeded; otherwise a fixed report is
     * used and initializationFailure keeps writes frozen.
     */
    val startupRecovery = if (initializationFailure == null) transactionStore.recover()
        else RecoverableFileTransactionStore.RecoveryReport(0, 0, 1)
    /**
     * Set once on every branch of the init below; it reports whether a legacy quick state was
     * copied into a manual slot.
     */
    val legacyQuickMigration: SaveStorageWrite

    init {
        // Migrations run only when both recoveries succeeded and no recovery fence exists. Legacy
        // SaveRAM is migrated first, and the manifests, backup manifests and protection index are
        // built only when no conflict was found. Any thrown error is kept in
        // initializationFailure, which also skips quick-state adoption.
        if (startupRecovery.failed == 0 && initializationFailure == null && !recoveryRequired()) {
            runCatching {
                migrateLegacySaveRam()
                if (!legacySaveRamConflict) {
                    ensureCanonicalSaveRamManifest()
                    ensureBackupManifests()
                    rebuildProtectionIndex()
                }
            }.onFailure { initializationFailure = it }

            legacyQuickMigration = if (initializationFailure == null && !legacySaveRamConflict) {
                adoptLegacyQuickState()
            } else SaveStorageWrite(false, initializationFailure)
        } else {
            legacyQuickMigration = SaveStorageWrite(false, initializationFailure)
        }
    }

    /**
     * Classifies stored SaveRAM for startup and never throws. A legacy conflict or pending
     * recovery blocks before any file is read.
     */
    fun inspectSaveRam(): SaveRamStartupRead {
        if (legacySaveRamConflict) return SaveRamStartupRead.Blocked("LEGACY_SAVE_CONFLICT")
        if (startupRecovery.failed > 0 || initializationFailure != null) {
            return SaveRamStartupRead.Blocked("SAVE_RECOVERY_PENDING", initializationFailure)
        }
        val canonical = when (val read = SaveFileRead.read(saveRamFile)) {
            SaveFileRead.Absent -> {
                // A missing payload is Absent only when its manifest is also absent; a manifest on
                // its own means the payload was lost.
                val orphan = SaveFileRead.read(saveRamManifestFile)
                return if (orphan is SaveFileRead.Absent) SaveRamStartupRead.Absent
                else SaveRamStartupRead.Blocked("SAVE_PAYLOAD_MISSING")
            }
            is SaveFileRead.Failed -> return SaveRamStartupRead.Blocked("SAVE_READ_FAILED", read.error)
            is SaveFileRead.Present -> read.bytes
        }
        // A present payload must have an accepted size, a manifest that matches this game and
        // these bytes, and an identity decision other than MISMATCH or DAMAGED; any failure
        // becomes SAVE_VALIDATION_FAILED with its cause.
        return runCatching {
            require(GbaSaveRamCapacityPolicy.acceptedSizes.contains(canonical.size))
            val manifest = (SaveFileRead.read(saveRamManifestFile) as? SaveFileRead.Present)?.bytes
                ?: error("SAVE_MANIFEST_UNREADABLE")
            require(SaveRamManifestPolicy.matches(SaveRamManifestPolicy.decode(manifest), originalGameId, canonical))
            val decision = GbaSaveIdentity.assess(canonical, identityTarget).decision
            require(decision != GbaSaveIdentity.Decision.MISMATCH &&
                decision != GbaSaveIdentity.Decision.DAMAGED) { "SAVE_GAME_IDENTITY_REJECTED" }
            val origin = File(sessionDir, "game.sav.properties")
            // exists() follows links, so the isSymbolicLink test catches a link whose target is
            // missing, and the check below then rejects it.
            if (origin.exists() || Files.isSymbolicLink(origin.toPath())) {
                // 1024L * 1024L limits the file to 1,048,576 bytes before readBytes loads it; the
                // parse only has to succeed, and its result is not used.
                check(!Files.isSymbolicLink(origin.toPath()) &&
                    origin.length() <= 1024L * 1024L)
                SaveManagementJournal.properties(origin.readBytes())
            }
            SaveRamStartupRead.Ready(canonical)
        }.getOrElse { SaveRamStartupRead.Blocked("SAVE_VALIDATION_FAILED", it) }
    }

    fun recoveryRequired(): Boolean = SaveRecoveryFence.present(sessionDir)
    /**
     * Sets the in-memory hold first and then writes the reason to the save-recovery-required file
     * and reads it back; the hold stays set even when the file write fails.
     */
    fun freezeWrites(reason: String): SaveStorageWrite =
        runCatching {
            startupWritesHeld = true
            atomicWrite(File(sessionDir, "save-recovery-required"), reason.toByteArray(Charsets.UTF_8))
            check(File(sessionDir, "save-recovery-required").readText() == reason)
            SaveStorageWrite(true)
        }.getOrElse { SaveStorageWrite(false, it) }
    /**
     * Holds writes in memory only; nothing is written to disk, so the hold does not outlast this
     * instance.
     */
    fun holdStartupWrites() { startupWritesHeld = true }

    /**
     * Lifts a recovery freeze only when each check passes in order: transaction recovery reports
     * no failures, SaveRAM inspects as Ready, the undo pair is removed, and the fence file is
     * deleted and no longer detected. If any step fails, startupWritesHeld keeps its value and the
     * failure is returned.
     */
    fun completeVerifiedRecovery(): SaveStorageWrite = runCatching {
        check(transactionStore.recover().failed == 0)
        check(inspectSaveRam() is SaveRamStartupRead.Ready)
        check(clearPendingSaveRamUndo().successful)
        val fence = File(sessionDir, "save-recovery-required")
        if (fence.exists()) check(fence.delete())
        check(!recoveryRequired()); startupWritesHeld = false; SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }
    /**
     * Allows runtime writes once startup recovery has succeeded.
     */
    fun releaseStartupWrites() {
        // Throws IllegalStateException while a fence exists or startup recovery or initialization
        // failed, so the hold cannot be lifted over those states.
        check(!recoveryRequired() && startupRecovery.failed == 0 && initializationFailure == null)
        startupWritesHeld = false
    }
    /**
     * Throws SAVE_WRITES_FROZEN for any in-memory freeze or fence. It then reruns transaction
     * recovery, so each write refuses to start while that recovery reports failures.
     */
    private fun requireWritable() {
        if (legacySaveRamConflict || startupWritesHeld || recoveryRequired() ||
            startupRecovery.failed != 0 || initializationFailure != null) error("SAVE_WRITES_FROZEN")
        check(transactionStore.recover().failed == 0) { "SAVE_RECOVERY_PENDING" }
    }

    /**
     * When the strict read gives null, so does this. A null, zero or negative expectedSize, or one
     * equal to the stored size, returns the bytes unchanged; any other size goes through
     * GbaSaveRamCapacityPolicy.adapt.
     */
    fun loadSaveRam(expectedSize: Int? = null): ByteArray? {
        val canonical = readCanonicalSaveRamStrict() ?: return null
        if (expectedSize == null || expectedSize <= 0 || canonical.size == expectedSize) return canonical
        return GbaSaveRamCapacityPolicy.adapt(canonical, expectedSize)
    }

    /**
     * Lenient read: any result that is not Ready, Blocked included, becomes null.
     */
    fun readCanonicalSaveRam(): ByteArray? = (inspectSaveRam() as? SaveRamStartupRead.Ready)?.bytes

    /**
     * Unlike readCanonicalSaveRam, Blocked results are handed to bytesOrThrow and not turned into
     * null.
     */
    fun readCanonicalSaveRamStrict(): ByteArray? = inspectSaveRam().bytesOrThrow()

    /**
     * Creates an independent pre-mutation backup. Unlike [save], this does not
     * depend on canonical state and therefore remains available as a recovery
     * path if current SRAM is already corrupt.
     */
    @Synchronized
    fun createSaveRamCheckpoint(
        bytes: ByteArray,
        reason: String,
        expectedCurrentChecksumSha256: String,
    ): SaveStorageWrite = runCatching {
        // A verified history backup is written first; then the undo payload and its manifest are
        // committed together. The manifest holds the payload checksum and the caller's expected
        // current checksum in lowercase, which must be 64 hex digits. No requireWritable check
        // runs here, so a checkpoint can be taken while writes are frozen.
        require(bytes.isNotEmpty())
        require(reason.isNotBlank())
        require(expectedCurrentChecksumSha256.matches(Regex("[A-Fa-f0-9]{64}")))
        createBackup(bytes)
        trimBackups()
        val checksum = SaveCoordinator.sha256(bytes)
        transactionStore.commit(
            "sram-undo-${System.nanoTime()}",
            bytes,
            JSONObject().apply {
                put("schemaVersion", 1)
                put("reason", reason)
                put("createdAt", System.currentTimeMillis())
                put("byteSize", bytes.size)
                put("targetChecksumSha256", checksum)
                put("expectedCurrentChecksumSha256", expectedCurrentChecksumSha256.lowercase())
            }.toString().toByteArray(),
            saveRamUndoFile, saveRamUndoManifestFile,
        )
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Adds one SaveRAM image to the verified backup history.
     */
    @Synchronized
    fun createSaveRamHistoryBackup(bytes: ByteArray): SaveStorageWrite = runCatching {
        // Writes one verified backup; empty input is rejected, and any failure is returned and not
        // thrown.
        require(bytes.isNotEmpty())
        createBackup(bytes)
        trimBackups()
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Returns the undo point only when the payload is non-empty and the manifest has schemaVersion
     * 1, a matching byteSize, a checksum that matches case-insensitively and a 64-hex expected
     * checksum. A missing payload or any bad field gives null.
     */
    fun pendingSaveRamUndo(): SaveRamUndoPoint? = runCatching {
        val bytes = readNonEmpty(saveRamUndoFile) ?: return null
        val manifest = JSONObject(saveRamUndoManifestFile.readText())
        require(manifest.optInt("schemaVersion", 0) == 1)
        require(manifest.getInt("byteSize") == bytes.size)
        val checksum = manifest.getString("targetChecksumSha256")
        require(checksum.equals(SaveCoordinator.sha256(bytes), ignoreCase = true))
        val expected = manifest.getString("expectedCurrentChecksumSha256")
        require(expected.matches(Regex("[A-Fa-f0-9]{64}")))
        SaveRamUndoPoint(manifest.getString("reason"), manifest.getLong("createdAt"),
            bytes, checksum, expected)
    }.getOrNull()

    /**
     * An undo applies only to the SaveRAM it was taken against. For example, after a later save
     * changes the canonical bytes, the hashes differ and this returns false while the undo files
     * remain.
     */
    fun hasPendingSaveRamUndo(): Boolean {
        val point = pendingSaveRamUndo() ?: return false
        val current = readCanonicalSaveRam() ?: return false
        return point.expectedCurrentChecksumSha256.equals(
            SaveCoordinator.sha256(current), ignoreCase = true)
    }

    /**
     * The payload is deleted before the manifest. If the manifest delete fails, the payload is
     * already gone, and pendingSaveRamUndo then returns null.
     */
    @Synchronized
    fun clearPendingSaveRamUndo(): SaveStorageWrite = runCatching {
        if (saveRamUndoFile.exists()) check(saveRamUndoFile.delete()) { "Unable to remove SaveRAM undo data" }
        if (saveRamUndoManifestFile.exists()) check(saveRamUndoManifestFile.delete()) { "Unable to remove SaveRAM undo manifest" }
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /** Replaces or clears canonical SaveRAM. */
    @Synchronized
    fun replaceCanonicalSaveRam(bytes: ByteArray?): SaveStorageWrite = runCatching {
        // A null argument deletes the payload and then the manifest; if only the manifest
        // survives, inspectSaveRam later reports SAVE_PAYLOAD_MISSING. Non-null bytes go through
        // commitCanonicalSaveRam, which enforces accepted sizes, and no requireWritable check is
        // made.
        if (bytes == null) {
            if (saveRamFile.exists()) check(saveRamFile.delete()) { "Unable to remove canonical SaveRAM" }
            if (saveRamManifestFile.exists()) check(saveRamManifestFile.delete()) { "Unable to remove SaveRAM manifest" }
        } else {
            require(bytes.isNotEmpty())
            commitCanonicalSaveRam(bytes)
        }
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Clears every physical SaveRAM representation for this game. Callers must
     * not use this for ordinary replacements.
     */
    @Synchronized
    fun clearGameSaveRamForMaintenance(): SaveStorageWrite {
        // Refuses while a legacy conflict exists; otherwise deletes every maintenance target,
        // backups included.
        if (legacySaveRamConflict) return SaveStorageWrite(false, IllegalStateException())
        return clearSaveRamMaintenanceTargets(sessionDir, backupDir, safeCoreId)
    }

    fun loadAutoState(): ByteArray? = readVerifiedAutoState()

    /**
     * With no payload, a leftover manifest gives UNREADABLE, and any other core's *.auto.state
     * file in the session directory gives INCOMPATIBLE; otherwise ABSENT. With a payload, a failed
     * check gives UNREADABLE, a legacy record or one without a core gives UNKNOWN_SOURCE, and
     * state compatibility with the core build chooses READY or INCOMPATIBLE.
     */
    fun inspectStartupAutoState(coreBuild: CoreBuildIdentity): StartupAutoStateStatus {
        if (SaveFileRead.read(autoStateFile) is SaveFileRead.Absent) {
            val quarantineManifest = manifestFile(SaveAssetKind.AUTO_STATE, null, autoStateFile)
            if (SaveFileRead.read(quarantineManifest) !is SaveFileRead.Absent) {
                return StartupAutoStateStatus.UNREADABLE
            }
            val unmanagedLegacyPayload = sessionDir.listFiles()?.any {
                it.name.endsWith(".auto.state")
            } == true
            return if (unmanagedLegacyPayload)
                StartupAutoStateStatus.INCOMPATIBLE else StartupAutoStateStatus.ABSENT
        }
        val asset = readStateAsset(SaveAssetKind.AUTO_STATE, coreBuild, null)
            ?: return StartupAutoStateStatus.UNREADABLE
        if (asset.ref.legacy || asset.ref.coreBuild == null) {
            return StartupAutoStateStatus.UNKNOWN_SOURCE
        }
        return when {
            coreBuild.isStateCompatibleWith(asset.ref.coreBuild) ->
                StartupAutoStateStatus.READY
            else ->
                StartupAutoStateStatus.INCOMPATIBLE
        }
    }

    /**
     * Archives the automatic state payloads and their manifests into the
     * recovery store and verifies the archive against the files on disk.
     */
    fun archiveStartupAutoFiles(): SaveStorageWrite = runCatching {
        // Packs every *.auto.state payload and *.auto.json manifest into a zip named by its
        // SHA-256 in compatibility-backups, with a properties file holding the checksum and size.
        // Entries are sorted and stamped with time 0, so the same files give the same bytes and
        // name, and an existing archive is not written again. The archive, the metadata and each
        // source file are then read and compared; a source that changed during the run fails the
        // call, and sources stay in place.
        check(startupRecovery.failed == 0 && initializationFailure == null)
        val files = checkNotNull(sessionDir.listFiles()).filter { it.name.endsWith(".auto.state") } +
            checkNotNull(manifestDir.listFiles()).filter { it.name.endsWith(".auto.json") }
        check(files.isNotEmpty())
        // Keys are paths relative to the session directory with forward slashes, such as
        // state-manifests/<core>.auto.json, so the readback below can resolve them again.
        val entries = files.associate { it.relativeTo(sessionDir).invariantSeparatorsPath to it.readBytes() }
        val archive = ByteArrayOutputStream().use { output ->
            ZipOutputStream(output).use { zip ->
                entries.toSortedMap().forEach { (name, bytes) ->
                    zip.putNextEntry(ZipEntry(name).apply { time = 0L }); zip.write(bytes); zip.closeEntry()
                }
            }
            output.toByteArray()
        }
        val checksum = SaveCoordinator.sha256(archive)
        // mkdirs returns false for a directory that already exists, so isDirectory is checked
        // before failing.
        compatibilityDir.mkdirs() || compatibilityDir.isDirectory || error("Check failed.")
        val target = File(compatibilityDir, "$checksum.zip")
        val manifest = File(compatibilityDir, "$checksum.properties")
        val metadata = "sha256=$checksum\nbyteSize=${archive.size}\n".toByteArray()
        if (!target.exists() && !manifest.exists()) {
            transactionStore.commit("compat-$checksum", archive, metadata, target, manifest)
        }
        check(target.readBytes().contentEquals(archive) && manifest.readBytes().contentEquals(metadata))
        entries.forEach { (name, bytes) -> check(File(sessionDir, name).readBytes().contentEquals(bytes)) }
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Archives an incompatible continuity state together with its sidecar
     * manifest.
     */
    fun archiveIncompatibleStartupState(asset: StoredSaveAsset): SaveStorageWrite = runCatching {
        // Copies an automatic state of this game, whose bytes match its checksum, and its manifest
        // JSON into compatibility-backups under core id and checksum. The commit is skipped when
        // both files already hold exactly these bytes, so a repeated call writes nothing; both
        // files are then read and compared.
        require(asset.ref.gameId == originalGameId && asset.ref.kind == SaveAssetKind.AUTO_STATE)
        val checksum = SaveCoordinator.sha256(asset.bytes)
        require(checksum.equals(asset.ref.checksumSha256, ignoreCase = true))
        compatibilityDir.mkdirs() || compatibilityDir.isDirectory || error("Check failed.")
        val stateFile = File(compatibilityDir, "$safeCoreId-$checksum.state")
        val manifestFile = File(compatibilityDir, "$safeCoreId-$checksum.json")
        val manifest = manifestJson(asset.ref).toString().toByteArray()
        if (!stateFile.isFile || !manifestFile.isFile ||
            !stateFile.readBytes().contentEquals(asset.bytes) ||
            !manifestFile.readBytes().contentEquals(manifest)) {
            transactionStore.commit("compat-$checksum", asset.bytes, manifest, stateFile, manifestFile)
        }
        require(stateFile.readBytes().contentEquals(asset.bytes))
        require(manifestFile.readBytes().contentEquals(manifest))
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Zero both when no SaveRAM exists and when it is blocked.
     */
    fun saveRamSize(): Long = readCanonicalSaveRam()?.size?.toLong() ?: 0L

    fun hasAutoState(): Boolean = readVerifiedAutoState() != null

    /**
     * Zero when the automatic state fails verification; otherwise the display time from
     * statePresentation.
     */
    fun autoStateTimestamp(): Long {
        if (!hasAutoState()) return 0L
        return statePresentation(SaveAssetKind.AUTO_STATE, null, autoStateFile).first
    }

    /**
     * Unlike the timestamp, this is not tied to verification and falls back to the file name.
     */
    fun autoStateOriginalName(): String =
        statePresentation(SaveAssetKind.AUTO_STATE, null, autoStateFile).second

    /**
     * Time is 0 for legacy records and for manifests whose displayTimeOrigin parses to something
     * other than CONTENT. A manifest without that key uses createdAt, with negatives clamped to 0.
     * The name is the cleaned displayName, or the state file's name when that is blank. A missing
     * or invalid manifest gives 0 and the file name.
     */
    private fun statePresentation(kind: SaveAssetKind, slot: Int?, state: File): Pair<Long, String> =
        runCatching {
            val raw = manifestFile(kind, slot, state).readText()
            val ref = parseManifest(raw)
            val json = JSONObject(raw)
            val displayTime = if (ref.legacy ||
                (json.has("displayTimeOrigin") &&
                    SaveTimeMetadata.parse(json.optString("displayTimeOrigin")) != SaveTimeMetadata.Origin.CONTENT)
            ) 0L else ref.createdAt.coerceAtLeast(0L)
            displayTime to SaveManagementArchive.cleanDisplayName(json.optString("displayName", ""))
                .ifBlank { state.name }
        }.getOrDefault(0L to state.name)

    /**
     * Reads the quick state without the manifest check that the automatic and manual readers
     * apply.
     */
    fun loadQuickState(): ByteArray? = readNonEmpty(quickStateFile)

    /**
     * Returns verified bytes with their reference; when a manifest exists it supplies the
     * reference, and an unparseable one gives null. Otherwise a legacy reference is built with the
     * caller's core build, a fresh checksum and createdAt from the slot's .timestamp file (manual)
     * or the modification time. Example: an automatic state modified at 1700 ms gets the id
     * legacy-auto_state-1700.
     */
    fun readStateAsset(kind: SaveAssetKind, coreBuild: CoreBuildIdentity, slot: Int? = null): StoredSaveAsset? {
        val file = stateFile(kind, slot) ?: return null
        val bytes = readVerifiedStateBytes(kind, slot) ?: return null
        val metadata = manifestFile(kind, slot, file)
        if (metadata.isFile) {
            val ref = runCatching { parseManifest(metadata.readText()) }.getOrNull()
                ?: return null
            return StoredSaveAsset(ref, bytes)
        }
        val createdAt = if (kind != SaveAssetKind.MANUAL_STATE || slot == null) {
            file.lastModified()
        } else slotTimestampFile(slot).takeIf { it.isFile }?.readText()?.toLongOrNull()
            ?: file.lastModified()
        return StoredSaveAsset(
            SaveAssetRef("legacy-${kind.name.lowercase()}-${file.lastModified()}",
            kind, originalGameId, coreBuild, createdAt.coerceAtLeast(0L), bytes.size,
            SaveCoordinator.sha256(bytes), slot = slot, legacy = true), bytes)
    }

    /**
     * Commits a state and its manifest as one transaction, adding a screenshot only when it is
     * non-empty and the reference has a slot. A manual slot with no state file yet is allowed only
     * while fewer than three manual targets exist across all cores, except during legacy quick
     * adoption. Protection states go to protection/<assetId>.state and are then recorded in the
     * index.
     */
    @Synchronized
    fun writeStateAsset(asset: StoredSaveAsset, screenshotPng: ByteArray? = null): SaveStorageWrite = runCatching {
        requireWritable()
        require(asset.ref.gameId == originalGameId) { "State belongs to another game" }
        require(asset.ref.byteSize == asset.bytes.size) { "State size does not match manifest" }
        require(asset.ref.checksumSha256.equals(SaveCoordinator.sha256(asset.bytes), true)) {
            "State checksum does not match manifest"
        }
        // A new manual slot may only be created while fewer than three targets exist.
        if (asset.ref.kind == SaveAssetKind.MANUAL_STATE && !adoptingExistingQuick) {
            val slot = requireNotNull(asset.ref.slot)
            require(slotStateFile(slot).exists() || manualTargetKeys().size < 3) {
                UiResourceText.get(R.string.ui_manual_save_limit_reached_3, UiLanguage.CHINESE)
            }
        }
        val stateFile = when (asset.ref.kind) {
            SaveAssetKind.PROTECTION ->
                File(protectionDir, "${safeFileName(asset.ref.assetId)}.state")
            else -> stateFile(asset.ref.kind, asset.ref.slot)
        } ?: error("Unsupported state kind")
        val metadata = manifestFile(asset.ref.kind, asset.ref.slot, stateFile)
        val screenshot = screenshotPng?.takeIf { it.isNotEmpty() }
        val screenshotFile = if (screenshot != null && asset.ref.slot != null)
            slotScreenshotFile(asset.ref.slot) else null
        transactionStore.commit(
            asset.ref.assetId, asset.bytes, manifestJson(asset.ref).toString().toByteArray(),
            stateFile, metadata, screenshot, screenshotFile,
        )
        if (asset.ref.kind == SaveAssetKind.PROTECTION) recordProtection(asset.ref)
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Loads protections in index order and skips any without a non-empty payload, a parseable
     * manifest, PROTECTION kind and this game's id; an unreadable index is rebuilt by
     * protectionIds.
     */
    fun protectionAssets(coreBuild: CoreBuildIdentity): List<StoredSaveAsset> = protectionIds()
        .mapNotNull { id ->
            val stateFile = File(protectionDir, "${safeFileName(id)}.state")
            val metadata = File(protectionDir, "${safeFileName(id)}.json")
            val bytes = readNonEmpty(stateFile) ?: return@mapNotNull null
            runCatching { parseManifest(metadata.readText()) }.getOrNull()
                ?.takeIf { it.kind == SaveAssetKind.PROTECTION && it.gameId == originalGameId }
                ?.let { ref ->
                    // Legacy protections keep their identity but inherit the
                    // required target rather than preventing recovery.
                    StoredSaveAsset(ref.copy(coreBuild = ref.coreBuild ?: coreBuild), bytes)
                }
        }

    /**
     * Returns the automatic, quick and manual states that are verified and
     * compatible with the given core build.
     */
    fun exportableStateAssets(coreBuild: CoreBuildIdentity): List<StoredSaveAsset> =
        (listOfNotNull(
            readStateAsset(SaveAssetKind.AUTO_STATE, coreBuild),
            readStateAsset(SaveAssetKind.QUICK_STATE, coreBuild),
        ) + manualSlotNumbers().mapNotNull { readStateAsset(SaveAssetKind.MANUAL_STATE, coreBuild, it) })
            .filter {
                // Each asset needs a non-legacy core build compatible with the given one and must
                // still match its own size and checksum. References built without a manifest are
                // marked legacy and therefore never exported.
                !it.ref.legacy && it.ref.coreBuild != null &&
                    coreBuild.isStateCompatibleWith(it.ref.coreBuild) &&
                    it.ref.byteSize == it.bytes.size &&
                    it.ref.checksumSha256.equals(SaveCoordinator.sha256(it.bytes), ignoreCase = true)
            }

    /**
     * Deletes the payload and then the manifest, and for manual slots the screenshot and
     * timestamp. Only automatic, quick and manual kinds are accepted, and a manual call needs a
     * valid slot or the call fails. Deletion stops at the first failed file and leaves the later
     * ones in place.
     */
    @Synchronized
    fun deleteStateAsset(kind: SaveAssetKind, slot: Int?): SaveStorageWrite = runCatching {
        requireWritable()
        require(kind == SaveAssetKind.AUTO_STATE || kind == SaveAssetKind.QUICK_STATE ||
            kind == SaveAssetKind.MANUAL_STATE)
        val stateFile = stateFile(kind, slot) ?: error("Unsupported state target")
        listOf(stateFile, manifestFile(kind, slot, stateFile)).forEach {
            if (it.exists()) check(it.delete()) { "Unable to delete state asset" }
        }
        if (kind == SaveAssetKind.MANUAL_STATE) {
            val targetSlot = requireNotNull(slot)
            listOf(slotScreenshotFile(targetSlot), slotTimestampFile(targetSlot)).forEach {
                if (it.exists()) check(it.delete()) { "Unable to delete state metadata" }
            }
        }
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Writes the quick state without a manifest; false covers any failure, frozen writes included,
     * and the cause is not kept.
     */
    fun saveQuickState(state: ByteArray): Boolean = runCatching {
        requireWritable()
        require(state.isNotEmpty())
        removeManifest(SaveAssetKind.QUICK_STATE, null, quickStateFile)
        atomicWrite(quickStateFile, state)
        true
    }.getOrDefault(false)

    /**
     * Verified bytes for a manual slot; null also for slots the policy rejects.
     */
    fun slotState(slot: Int): ByteArray? = readVerifiedStateBytes(SaveAssetKind.MANUAL_STATE, slot)

    /**
     * Always lists slots 1 to SLOT_COUNT (two) plus every valid slot found on disk, sorted; files
     * for slot 5, for example, give rows 1, 2 and 5. A slot counts as occupied only when its bytes
     * verify, and only then is its screenshot returned.
     */
    fun slotInfo(): List<SlotInfo> {
        val slots = (manualSlotNumbers() + (1..SLOT_COUNT).toList()).distinct().sorted()
        return slots.map { slot ->
            val state = slotStateFile(slot)
            val bytes = readVerifiedStateBytes(SaveAssetKind.MANUAL_STATE, slot)
            val (timestamp, originalName) = statePresentation(SaveAssetKind.MANUAL_STATE, slot, state)
            SlotInfo(slot, timestamp, bytes != null,
                slotScreenshotFile(slot).takeIf { bytes != null && it.isFile }, originalName)
        }
    }

    /**
     * Collects this core's slot numbers from state, png, timestamp or json files in both
     * directories and keeps those the policy accepts. Regex.escape stops a dot in the core id from
     * matching any character. For example, mycore.slot3.json and mycore.slot3.png give 3 once.
     */
    fun manualSlotNumbers(): List<Int> {
        val regex = Regex("^${Regex.escape(safeCoreId)}\\.slot([0-9]+)\\.(?:state|png|timestamp|json)$")
        return (slotsDir.listFiles().orEmpty().asSequence() + manifestDir.listFiles().orEmpty().asSequence())
            .mapNotNull { regex.matchEntire(it.name)?.groupValues?.get(1)?.toIntOrNull() }
            .filter { ManualSaveSlotPolicy.isValid(it) }
            .distinct().sorted().toList()
    }

    /** Keys of every manual slot target on disk, for any core. */
    private fun manualTargetKeys(): Set<String> {
        // Unlike manualSlotNumbers, this accepts any core prefix and keeps only positive numbers,
        // giving keys like other.slot4; the three-target limit counts these keys.
        val regex = Regex("^(.+)\\.slot([0-9]+)\\.(?:state|png|timestamp|json)$")
        return (slotsDir.listFiles().orEmpty().asIterable() + manifestDir.listFiles().orEmpty().asIterable())
            .mapNotNull { file ->
                val match = regex.matchEntire(file.name) ?: return@mapNotNull null
                val slot = match.groupValues[2].toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
                "${match.groupValues[1]}.slot$slot"
            }
            .toSet()
    }

    /** Returns the next free manual number, or null once three targets are taken. */
    fun nextManualSlot(reserved: Collection<Int> = emptyList()): Int? {
        // Reserved numbers become this core's keys, so a reserved slot that is already on disk is
        // counted once. For example, files for slot 1 and reserved [1, 2] give two keys, so a
        // number is still returned. The numbers of every core go to
        // SaveExperiencePolicy.nextManualNumber.
        val occupied = manualTargetKeys() + reserved
            .filter { it > 0 }.map { "$safeCoreId.slot$it" }
        if (occupied.size >= 3) return null
        return SaveExperiencePolicy.nextManualNumber(
            occupied.mapNotNull { it.substringAfterLast(".slot").toIntOrNull() })
    }

    /**
     * Copies a legacy quick state into a manual slot once; a marker file
     * records the adoption.
     */
    @Synchronized
    private fun adoptLegacyQuickState(): SaveStorageWrite = runCatching {
        // Copies the verified quick state to a new manual number once per checksum. A marker named
        // by the checksum ends the work, and a manual slot already holding the legacy id gets only
        // its marker written. Otherwise the quick reference, or a new legacy reference, is rekeyed
        // as a manual state, written, read back and compared. Only then is the marker written with
        // the slot number, and only a new copy returns true.
        val quick = readVerifiedStateBytes(SaveAssetKind.QUICK_STATE, null)
            ?: return SaveStorageWrite(false)
        val checksum = SaveCoordinator.sha256(quick)
        val marker = File(manifestDir, "$safeCoreId.quick-adopted-$checksum.marker")
        if (marker.isFile) return SaveStorageWrite(false)

        val legacyId = "legacy-quick-manual-$checksum"
        val existing = manualSlotNumbers().firstOrNull { slot ->
            runCatching {
                parseManifest(
                    manifestFile(SaveAssetKind.MANUAL_STATE, slot, slotStateFile(slot)).readText(),
                ).assetId == legacyId
            }.getOrDefault(false)
        }
        if (existing != null) {
            // A previous run already created the copy; only the marker is missing.
            atomicWrite(marker, existing.toString().toByteArray())
            return SaveStorageWrite(false)
        }

        val sourceManifest = manifestFile(SaveAssetKind.QUICK_STATE, null, quickStateFile)
        val sourceRef = if (sourceManifest.isFile) {
            parseManifest(sourceManifest.readText())
        } else {
            SaveAssetRef(
                assetId = legacyId,
                kind = SaveAssetKind.QUICK_STATE,
                gameId = originalGameId,
                coreBuild = null,
                createdAt = quickStateFile.lastModified().coerceAtLeast(0L),
                byteSize = quick.size,
                checksumSha256 = checksum,
                legacy = true,
            )
        }
        // The number is drawn from every core's slot numbers, not only this core's.
        val slot = SaveExperiencePolicy.nextManualNumber(
            manualTargetKeys().mapNotNull { it.substringAfterLast(".slot").toIntOrNull() },
        ) ?: error("Manual save numbering exhausted")
        val ref = sourceRef.copy(
            assetId = legacyId,
            kind = SaveAssetKind.MANUAL_STATE,
            slot = slot,
        )
        // The finally block resets the flag, so a failed write cannot leave the limit bypassed.
        adoptingExistingQuick = true
        val write = try {
            writeStateAsset(StoredSaveAsset(ref, quick))
        } finally {
            adoptingExistingQuick = false
        }
        check(write.successful) { "Legacy quick save copy failed: ${write.failure?.message}" }
        // Verify the destination before persisting the migration marker.
        val verified = readVerifiedStateBytes(SaveAssetKind.MANUAL_STATE, slot)
        check(verified != null && verified.contentEquals(quick))
        atomicWrite(marker, slot.toString().toByteArray())
        SaveStorageWrite(true)
    }.getOrElse { SaveStorageWrite(false, it) }

    /**
     * Lists only backups whose manifest verifies, newest modification first, with the timestamp
     * taken from the numeric name.
     */
    fun backupInfo(): List<BackupInfo> = verifiedBackupFiles().map {
        BackupInfo(it.nameWithoutExtension.toLongOrNull() ?: it.lastModified(), it.length())
    }

    /**
     * index counts into the same verified, modification-ordered list as backupInfo, so both must
     * see the same directory contents; an index out of range gives null.
     */
    fun backupData(index: Int): ByteArray? = verifiedBackupFiles().getOrNull(index)?.readVerifiedBackup()

    /**
     * Writes the state, an optional screenshot and the current time as three separate atomic files
     * with no manifest. Unlike writeStateAsset, no three-target limit applies.
     */
    @Synchronized
    fun saveSlot(slot: Int, state: ByteArray, screenshotPng: ByteArray?): Boolean = runCatching {
        requireWritable()
        require(ManualSaveSlotPolicy.isValid(slot))
        require(state.isNotEmpty())
        removeManifest(SaveAssetKind.MANUAL_STATE, slot, slotStateFile(slot))
        atomicWrite(slotStateFile(slot), state)
        if (screenshotPng != null && screenshotPng.isNotEmpty()) {
            atomicWrite(slotScreenshotFile(slot), screenshotPng)
        }
        atomicWrite(slotTimestampFile(slot), System.currentTimeMillis().toString().toByteArray())
        true
    }.getOrDefault(false)

    /**
     * Persists game data through one serialized operation. If SRAM cannot be
     * written, no latest-state snapshot is referenced or replaced.
     */
    @Synchronized
    fun save(saveRam: ByteArray?, autoState: ByteArray?): SaveResult {
        // SaveRAM is written first, and the automatic state only if that step raised no error. The
        // incoming image is merged into the current verified canonical image, checked for game
        // identity, and committed only if the result differs; SaveImportProtection gets the
        // previous image before it is replaced. If reading the current image throws, nothing is
        // written.
        val writable = runCatching { requireWritable() }.exceptionOrNull()
        if (writable != null) return SaveResult(false, false, writable)
        var saveRamWritten = false
        var stateWritten = false
        var error: Throwable? = null
        if (saveRam != null && saveRam.isNotEmpty()) {
            runCatching {
                val currentCanonical = readVerifiedCanonicalSaveRam()
                val merged = mergeSaveRam(currentCanonical, saveRam)
                // Merged data that fails the game identity check is never committed.
                val runtimeTarget = GbaSaveIdentity.assess(merged, identityTarget)
                if (runtimeTarget.decision == GbaSaveIdentity.Decision.MISMATCH ||
                    runtimeTarget.decision == GbaSaveIdentity.Decision.DAMAGED)
                    throw IllegalStateException("SAVE_GAME_IDENTITY_REJECTED")
                // When the merge equals the stored bytes, nothing is committed and saveRamWritten
                // stays false, yet the automatic state can still be written.
                if (currentCanonical == null || !currentCanonical.contentEquals(merged)) {
                    currentCanonical?.let { SaveImportProtection.beforeRuntimeWrite(sessionDir, it, ::atomicWrite) }
                    commitCanonicalSaveRam(merged)
                    saveRamWritten = true
                }
            }.onFailure { error = it }
        }
        if (error == null && autoState != null && autoState.isNotEmpty()) {
            runCatching {
                // A failure here leaves stateWritten false while an earlier SaveRAM commit stays
                // in place.
                removeManifest(SaveAssetKind.AUTO_STATE, null, autoStateFile)
                atomicWrite(autoStateFile, autoState)
            }.onSuccess { stateWritten = true }.onFailure { error = it }
        }
        return SaveResult(saveRamWritten, stateWritten, error)
    }

    /**
     * Null for files that are missing, not regular, empty or unreadable.
     */
    private fun readNonEmpty(file: File): ByteArray? =
        runCatching { file.takeIf { it.isFile && it.length() > 0L }?.readBytes() }.getOrNull()

    /**
     * A manifest, when present, must match kind, game, slot, size and checksum. Without one, the
     * non-empty bytes are returned unchecked, and any mismatch or parse error gives null.
     */
    private fun readVerifiedStateBytes(kind: SaveAssetKind, slot: Int?): ByteArray? =
        runCatching {
            val stateFile = stateFile(kind, slot) ?: return@runCatching null
            val bytes = readNonEmpty(stateFile) ?: return@runCatching null
            val manifest = manifestFile(kind, slot, stateFile)
            if (manifest.isFile) {
                val ref = parseManifest(manifest.readText())
                require(ref.kind == kind)
                require(ref.gameId == originalGameId)
                require(ref.slot == slot)
                require(ref.byteSize == bytes.size)
                require(ref.checksumSha256.equals(SaveCoordinator.sha256(bytes), true))
            }
            bytes
        }.getOrNull()

    private fun readVerifiedAutoState(): ByteArray? =
        runCatching { readVerifiedStateBytes(SaveAssetKind.AUTO_STATE, null) }.getOrNull()

    private fun readVerifiedCanonicalSaveRam(): ByteArray? =
        inspectSaveRam().bytesOrThrow()

    /** Adds independent manifests to previous installations without rewriting payloads. */
    private fun ensureCanonicalSaveRamManifest() {
        // Applies only to a payload of an accepted size. A missing manifest is created after a
        // history backup of the current bytes, passing 0 where commitCanonicalSaveRam passes
        // nothing. game.sav.properties of at most 1 MiB may then be rewritten with a legacy
        // baseline built from its properties, the payload digest and the manifest's writtenAt;
        // failures in that step are ignored.
        val canonical = readNonEmpty(saveRamFile) ?: return
        if (!GbaSaveRamCapacityPolicy.acceptedSizes.contains(canonical.size)) return
        if (SaveFileRead.read(saveRamManifestFile) is SaveFileRead.Absent) {
            createBackup(canonical)
            atomicWrite(saveRamManifestFile,
                SaveRamManifestPolicy.encode(SaveRamManifestPolicy.create(originalGameId, canonical, 0L)))
        }
        runCatching {
            val origin = File(sessionDir, "game.sav.properties")
            if (origin.isFile && origin.length() <= 1024L * 1024L) {
                val legacyOrigin = SaveTimeMetadata.legacyBaseline(
                    SaveManagementJournal.properties(origin.readBytes()),
                    SaveManagementJournal.digest(canonical),
                    runCatching { SaveRamManifestPolicy.decode(saveRamManifestFile.readBytes()).writtenAt }.getOrNull(),
                )
                if (legacyOrigin != null) {
                    atomicWrite(origin, SaveManagementJournal.encode(legacyOrigin))
                }
            }
        }
    }

    /**
     * A size outside acceptedSizes throws before anything is written; payload and manifest are
     * then committed together in a transaction named by nanoTime.
     */
    private fun commitCanonicalSaveRam(bytes: ByteArray) {
        require(bytes.isNotEmpty() && GbaSaveRamCapacityPolicy.acceptedSizes.contains(bytes.size)) {
            "Unsupported canonical SaveRAM capacity"
        }
        transactionStore.commit(
            "sram-${System.nanoTime()}", bytes,
            SaveRamManifestPolicy.encode(SaveRamManifestPolicy.create(originalGameId, bytes)),
            saveRamFile, saveRamManifestFile,
        )
    }

    /**
     * Names the backup by the current milliseconds and steps forward past names that are taken, so
     * if 1000.sav exists, 1001.sav is tried. The payload and then the manifest are written
     * atomically, and the pair is read back and verified, throwing SAVE_BACKUP_READBACK_FAILED on
     * mismatch.
     */
    private fun createBackup(data: ByteArray) {
        var timestamp = System.currentTimeMillis()
        while (File(backupDir, "$timestamp.sav").exists()) timestamp++
        val target = File(backupDir, "$timestamp.sav")
        atomicWrite(target, data)
        atomicWrite(backupManifestFile(target), SaveBackupManifestPolicy
            .encode(SaveBackupManifestPolicy.create(timestamp, data)))
        // Verify the payload and manifest after both files are durable.
        check(target.readVerifiedBackup()?.contentEquals(data) == true) {
            "SAVE_BACKUP_READBACK_FAILED"
        }
    }

    /**
     * Gives each .sav backup that lacks a manifest one timestamped the way readVerifiedBackup
     * derives it; empty or unreadable backups and failed writes are skipped.
     */
    private fun ensureBackupManifests() {
        backupFiles().forEach { target ->
            if (!backupManifestFile(target).isFile) {
                val timestamp = target.nameWithoutExtension.toLongOrNull()
                    ?: target.lastModified().coerceAtLeast(0L)
                val readableData = readNonEmpty(target) ?: return@forEach
                runCatching {
                    atomicWrite(backupManifestFile(target), SaveBackupManifestPolicy
                        .encode(SaveBackupManifestPolicy.create(timestamp, readableData)))
                }
            }
        }
    }

    /**
     * A missing or undecodable manifest throws inside runCatching and gives null, as does a
     * manifest whose timestamp or bytes do not match.
     */
    private fun File.readVerifiedBackup(): ByteArray? = runCatching {
        val bytes = readNonEmpty(this) ?: return@runCatching null
        val timestamp = nameWithoutExtension.toLongOrNull() ?: lastModified().coerceAtLeast(0L)
        val manifest = SaveBackupManifestPolicy.decode(backupManifestFile(this).readBytes())
        require(SaveBackupManifestPolicy.matches(manifest, timestamp, bytes))
        bytes
    }.getOrNull()

    private fun verifiedBackupFiles(): List<File> =
        backupFiles().filter { it.readVerifiedBackup() != null }

    /**
     * For example, 1700.sav pairs with 1700.json in the same directory.
     */
    private fun backupManifestFile(backup: File): File =
        File(backup.parentFile, "${backup.nameWithoutExtension}.json")

    private fun mergeSaveRam(existing: ByteArray?, incoming: ByteArray): ByteArray =
        GbaSaveRamCapacityPolicy.mergeCanonical(existing, incoming)

    /**
     * Gives the migration a manifest encoder and a probe for whether SaveRAM inspects as Ready; a
     * reported conflict sets the flag and holds writes.
     */
    private fun migrateLegacySaveRam() {
        val migration = LegacySaveRamMigration(
            storageRoot,
            sessionDir,
            { bytes -> SaveRamManifestPolicy.encode(
                SaveRamManifestPolicy.create(originalGameId, bytes)) },
            { inspectSaveRam() is SaveRamStartupRead.Ready },
        )
        legacySaveRamConflict = migration.prepare()
        if (legacySaveRamConflict) startupWritesHeld = true
    }

    private fun trimBackups() {
        // Automatic local backups are kept without trimming.
    }

    private fun slotStateFile(slot: Int) = File(slotsDir, "$safeCoreId.slot$slot.state")
    private fun slotScreenshotFile(slot: Int) = File(slotsDir, "$safeCoreId.slot$slot.png")
    private fun slotTimestampFile(slot: Int) = File(slotsDir, "$safeCoreId.slot$slot.timestamp")

    /**
     * Null for other kinds and for manual slots the policy rejects, which makes readers return
     * null and writers fail.
     */
    private fun stateFile(kind: SaveAssetKind, slot: Int?): File? = when (kind) {
        SaveAssetKind.AUTO_STATE -> autoStateFile
        SaveAssetKind.QUICK_STATE -> quickStateFile
        SaveAssetKind.MANUAL_STATE -> slot?.takeIf(ManualSaveSlotPolicy::isValid)
            ?.let(::slotStateFile)
        else -> null
    }

    /** A state written without a manifest must not be read against the manifest of the state it replaces. */
    private fun removeManifest(kind: SaveAssetKind, slot: Int?, stateFile: File) {
        // A failed delete throws, so the new bytes are never written next to a stale manifest.
        val manifest = manifestFile(kind, slot, stateFile)
        if (manifest.exists()) check(manifest.delete()) { "Unable to remove state manifest" }
    }

    /**
     * Manifests live in state-manifests, except protection manifests, which sit beside their state
     * file; a manual kind with a null slot throws.
     */
    private fun manifestFile(kind: SaveAssetKind, slot: Int?, stateFile: File): File = when (kind) {
        SaveAssetKind.AUTO_STATE -> File(manifestDir, "$safeCoreId.auto.json")
        SaveAssetKind.QUICK_STATE -> File(manifestDir, "$safeCoreId.quick.json")
        SaveAssetKind.MANUAL_STATE -> File(manifestDir, "$safeCoreId.slot${requireNotNull(slot)}.json")
        SaveAssetKind.PROTECTION -> File(protectionDir, "${stateFile.nameWithoutExtension}.json")
        else -> error("Unsupported state kind")
    }

    /**
     * Nullable fields are written as JSON null so that parseManifest can tell them from blank
     * values; the core object is left out when the build is unknown, which parses back as a null
     * core build.
     */
    private fun manifestJson(ref: SaveAssetRef): JSONObject = JSONObject().apply {
        put("schemaVersion", ref.schemaVersion); put("assetId", ref.assetId)
        put("kind", ref.kind.name); put("gameId", ref.gameId); put("createdAt", ref.createdAt)
        put("byteSize", ref.byteSize); put("checksumSha256", ref.checksumSha256)
        put("slot", ref.slot ?: JSONObject.NULL); put("sourceOperationId", ref.sourceOperationId ?: JSONObject.NULL)
        put("legacy", ref.legacy); put("protectionTrigger", ref.protectionTrigger?.name ?: JSONObject.NULL)
        put("protectionSourceKind", ref.protectionSourceKind?.name ?: JSONObject.NULL)
        put("protectionSourceSlot", ref.protectionSourceSlot ?: JSONObject.NULL)
        ref.coreBuild?.let { build ->
            put("core", JSONObject().apply {
                put("coreId", build.coreId)
                put("artifactVersion", build.artifactVersion)
                put("buildSha256", build.buildSha256 ?: JSONObject.NULL)
                put("abi", build.abi)
                put("installed", build.installed)
                put("stateSchemaVersion", build.stateSchemaVersion)
            })
        }
    }

    /**
     * Reverses manifestJson and fills defaults for older manifests: schemaVersion 1, installed
     * true, stateSchemaVersion 1, legacy false. Slots of 0 or less and null or blank strings
     * become null, and an unknown enum name throws.
     */
    private fun parseManifest(raw: String): SaveAssetRef = JSONObject(raw).let { json ->
        val coreJson = json.optJSONObject("core")
        val core = coreJson?.let {
            CoreBuildIdentity(
                it.getString("coreId"), it.getString("artifactVersion"),
                it.optString("buildSha256").takeIf { value -> !it.isNull("buildSha256") && value.isNotBlank() },
                it.getString("abi"), it.optBoolean("installed", true),
                it.optInt("stateSchemaVersion", 1))
        }
        SaveAssetRef(
            json.getString("assetId"), SaveAssetKind.valueOf(json.getString("kind")),
            json.getString("gameId"), core, json.getLong("createdAt"), json.getInt("byteSize"),
            json.getString("checksumSha256"), json.optInt("schemaVersion", 1),
            json.optInt("slot", 0).takeIf { it > 0 },
            json.optString("sourceOperationId").takeIf { !json.isNull("sourceOperationId") && it.isNotBlank() },
            json.optBoolean("legacy", false),
            json.optString("protectionTrigger").takeIf { !json.isNull("protectionTrigger") && it.isNotBlank() }
                ?.let(StateProtectionTrigger::valueOf),
            json.optString("protectionSourceKind").takeIf { !json.isNull("protectionSourceKind") && it.isNotBlank() }
                ?.let(SaveAssetKind::valueOf),
            json.optInt("protectionSourceSlot", 0).takeIf { it > 0 })
    }

    /**
     * Uses the same character rule as safeGameId; a blank result becomes "state".
     */
    private fun safeFileName(value: String): String =
        value.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "state" }

    /**
     * A missing or malformed index is rebuilt from validated manifests, which also rewrites the
     * index file.
     */
    private fun protectionIds(): List<String> = runCatching {
        val array = JSONObject(protectionIndexFile.readText()).getJSONArray("assetIds")
        (0 until array.length()).map(array::getString)
    }.getOrElse { rebuildProtectionIndex() }

    /**
     * Moves the id to the front, keeps MAX_PROTECTIONS (eight) and deletes the rest of the files.
     * With eight ids recorded, a ninth evicts the one recorded longest ago, and recording an id
     * that is already listed only moves it to the front.
     */
    private fun recordProtection(ref: SaveAssetRef) {
        val current = protectionIds().filterNot { it == ref.assetId }
        val kept = (listOf(ref.assetId) + current).take(MAX_PROTECTIONS)
        val expired = (listOf(ref.assetId) + current).drop(MAX_PROTECTIONS)
        writeProtectionIndex(kept)
        expired.forEach {
            File(protectionDir, "${safeFileName(it)}.state").delete()
            File(protectionDir, "${safeFileName(it)}.json").delete()
        }
    }

    /** Only validated protection manifests may enter the recovery index. */
    private fun rebuildProtectionIndex(): List<String> {
        // Unlike recordProtection, eviction here goes by createdAt, newest first.
        val validated = protectionDir.listFiles().orEmpty()
            .filter { it.isFile && it.extension == "json" && it.name != protectionIndexFile.name }
            .mapNotNull { runCatching { parseManifest(it.readText()) }.getOrNull() }
            .filter {
                it.kind == SaveAssetKind.PROTECTION && it.gameId == originalGameId &&
                    File(protectionDir, "${safeFileName(it.assetId)}.state").isFile
            }
            .sortedByDescending { it.createdAt }
        val kept = validated.take(MAX_PROTECTIONS)
        validated.drop(MAX_PROTECTIONS).forEach { ref ->
            File(protectionDir, "${safeFileName(ref.assetId)}.state").delete()
            File(protectionDir, "${safeFileName(ref.assetId)}.json").delete()
        }
        val ids = kept.map { it.assetId }
        writeProtectionIndex(ids)
        return ids
    }

    private fun writeProtectionIndex(ids: List<String>) {
        atomicWrite(protectionIndexFile, JSONObject().apply {
            put("schemaVersion", 1); put("assetIds", JSONArray().apply { ids.forEach(::put) })
        }.toString().toByteArray())
    }

    /**
     * Newest modification first; a missing directory gives an empty list.
     */
    private fun backupFiles(): List<File> = backupDir.listFiles()
        ?.filter { it.isFile && it.extension == "sav" }
        ?.sortedByDescending { it.lastModified() }
        .orEmpty()

    /**
     * Uses the same temp-file, sync and move pattern as writeSavePersistenceNoticeAtomically, but
     * with a nanoTime temp name and no symlink check; it is internal so SessionStorageAtomicWriter
     * can call it.
     */
    internal fun atomicWrite(target: File, data: ByteArray) {
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.tmp")
        try {
            FileOutputStream(temp).use {
                it.write(data)
                it.flush()
                it.fd.sync()
            }
            atomicMove(temp, target)
        } finally {
            if (temp.exists()) {
                temp.delete()
            }
        }
    }

    /**
     * Tries an atomic replace first; if the plain replace that follows also fails, its exception
     * propagates.
     */
    private fun atomicMove(source: File, target: File) {
        target.parentFile?.mkdirs()
        runCatching {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }.getOrElse {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * SLOT_COUNT sets the slots that slotInfo always lists, and MAX_PROTECTIONS caps the
     * protection index.
     */
    companion object { private const val MAX_BACKUPS = 5; private const val MAX_PROTECTIONS = 8; const val SLOT_COUNT = 2 }

    /** Outcome of [save]: which parts were written and the failure, if any. */
    data class SaveResult(
        val saveRamWritten: Boolean,
        val stateWritten: Boolean,
        val error: Throwable?
    ) {
        /**
         * True when no step failed, even if nothing was written because the data was unchanged.
         */
        val successful: Boolean get() = error == null
    }

    /**
     * screenshot is null unless the slot's bytes verified and its PNG exists.
     */
    data class SlotInfo(val slot: Int, val timestamp: Long, val occupied: Boolean, val screenshot: File?, val originalName: String = "")
    data class BackupInfo(val timestamp: Long, val size: Long)
}
