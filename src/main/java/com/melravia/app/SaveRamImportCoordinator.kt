/*
 * Imports a GBA save into both the on-disk canonical save and the running core, and undoes the
 * latest import. Both paths check capacity with GbaSaveRamCapacityPolicy and protect the existing
 * disk save before writing to it. They commit to disk through the storage port and then pass
 * writeCore an image adapted to the core's save size. If the core write fails or throws, the
 * previous disk and core bytes are written back and reported in a SaveRollbackReport.
 */
package com.melravia.app

class SaveRamImportCoordinator(
    private val storage: SaveRamTransferStoragePort,
) {
    fun import(
        source: ByteArray,
        currentCore: ByteArray?,
        reason: String,
        writeCore: (ByteArray) -> Boolean,
    ): SaveRamImportResult {
        // A null or empty core buffer gives no target and no size to adapt to, so the import stops
        // before touching storage.
        if (currentCore == null || currentCore.isEmpty()) {
            return SaveRamImportResult.Failed(
                "CORE_SAVE_UNAVAILABLE",
                "当前核心没有可写入的游戏存档",
            )
        }
        val currentSize = currentCore.size
        // The raw source is checked before the disk save is read, so an unsupported size is
        // rejected early.
        if (GbaSaveRamCapacityPolicy.preflight(source, currentSize).compatibility == SaveRamCompatibility.INVALID) {
            return SaveRamImportResult.Failed("INVALID_SAVE_CAPACITY", "不是受支持的 GBA 存档容量")
        }
        // Read errors abort the import, but a null result is allowed and carried on as
        // currentDisk.
        val currentResult = runCatching { storage.readCanonical() }
        currentResult.exceptionOrNull()?.let {
            return SaveRamImportResult.Failed("READ_CURRENT_FAILED", "无法读取当前磁盘存档")
        }
        val currentDisk = currentResult.getOrNull()
        val preparedDisk = GbaSaveImage.retainClock(currentDisk, source)
        // Preflight is rerun on the image that is actually committed, and this result is the one
        // returned on success.
        val preflight = GbaSaveRamCapacityPolicy.preflight(preparedDisk, currentSize)
        val prepared = runCatching {
            // Any exception from adapt is reported as an unsafe capacity, and nothing has been
            // written at this point.
            GbaSaveRamCapacityPolicy.adapt(preparedDisk, currentSize, currentCore)
        }.getOrElse {
            return SaveRamImportResult.Failed("UNSAFE_SAVE_CAPACITY", "UNSAFE_SAVE_CAPACITY")
        }
        // The checkpoint is taken before any write, and when there is no disk save the core bytes
        // are checkpointed instead.
        val checkpoint = storage.createCheckpoint(currentDisk ?: currentCore, reason, preflight.checksumSha256)
        if (!checkpoint.written || !checkpoint.successful) {
            return SaveRamImportResult.Failed("CHECKPOINT_FAILED", "无法创建导入前保护点")
        }
        val disk = storage.replaceCanonical(preparedDisk.copyOf())
        if (!disk.written || !disk.successful) {
            // The checkpoint just created is dropped because the import it protects did not
            // commit.
            storage.clearUndoPoint()
            return SaveRamImportResult.Failed("DISK_COMMIT_FAILED", "无法提交导入存档")
        }
        // A thrown exception from writeCore counts the same as false.
        if (runCatching { writeCore(prepared) }.getOrDefault(false)) {
            return SaveRamImportResult.Succeeded(preflight, checkpointCreated = true)
        }
        // Core write failed: put the previous disk save and core save back.
        val diskRestored = storage.replaceCanonical(currentDisk).committed
        val coreRestored = runCatching { writeCore(currentCore) }.getOrDefault(false)
        storage.clearUndoPoint()
        val rollback = SaveRollbackReport(diskRestored, coreRestored)
        return SaveRamImportResult.Failed(
            rollback.failureCode("CORE_APPLY_FAILED"),
            if (rollback.complete) "核心写入失败，已恢复原存档" else "核心写入失败，自动回滚不完整",
            rollback,
        )
    }

    /**
     * Restores the bytes in the last undo point, but only while the disk save still matches the
     * checksum the point expects.
     */
    fun undo(currentCore: ByteArray?, writeCore: (ByteArray) -> Boolean): SaveRamImportResult {
        if (currentCore == null || currentCore.isEmpty()) {
            return SaveRamImportResult.Failed(
                "CORE_SAVE_UNAVAILABLE",
                "当前核心没有可写入的游戏存档",
            )
        }
        val currentSize = currentCore.size
        val point = storage.readUndoPoint()
            ?: return SaveRamImportResult.Failed("UNDO_NOT_FOUND", "没有可撤销的最近导入或恢复")
        val oldAtDisk = storage.readCanonical()
            ?: return SaveRamImportResult.Failed("CURRENT_SAVE_MISSING", "当前磁盘存档不存在，不能安全撤销")
        val oldCurrentChecksum = sha256(oldAtDisk)
        // Any change to the disk save since the point was made alters its hash, and the stale
        // point is then discarded.
        if (!oldCurrentChecksum.equals(point.expectedCurrentChecksumSha256, ignoreCase = true)) {
            storage.clearUndoPoint()
            return SaveRamImportResult.Failed("UNDO_STALE", "存档已继续变化，最近一次撤销已失效")
        }
        val preflight = GbaSaveRamCapacityPolicy.preflight(point.targetBytes, currentSize)
        // The target must have an accepted size and match its recorded SHA-256, or the point is
        // deleted as corrupt.
        val targetIsValid = point.targetBytes.size in GbaSaveRamCapacityPolicy.acceptedSizes &&
            sha256(point.targetBytes).equals(point.targetChecksumSha256, ignoreCase = true)
        if (!targetIsValid) {
            storage.clearUndoPoint()
            return SaveRamImportResult.Failed("UNDO_CORRUPT", "撤销保护点已损坏")
        }
        // Unlike the stale and corrupt cases, an incompatible core size leaves the undo point in
        // place.
        if (preflight.compatibility == SaveRamCompatibility.INVALID) {
            return SaveRamImportResult.Failed("UNSAFE_SAVE_CAPACITY", "UNSAFE_SAVE_CAPACITY")
        }
        // The current disk save is backed up first, because the next step overwrites it.
        val emergency = storage.createHistoryBackup(oldAtDisk)
        if (!emergency.written || !emergency.successful) {
            return SaveRamImportResult.Failed("UNDO_BACKUP_FAILED", "无法保护撤销前存档")
        }
        val commit = storage.replaceCanonical(point.targetBytes)
        if (!commit.written || !commit.successful) {
            return SaveRamImportResult.Failed("UNDO_DISK_FAILED", "无法提交撤销存档")
        }
        // adapt runs inside runCatching, so a capacity error here triggers the same rollback as a
        // failed core write.
        val coreOutcome = runCatching {
            writeCore(
                GbaSaveRamCapacityPolicy.adapt(point.targetBytes, currentSize, currentCore),
            )
        }
        if (coreOutcome.getOrDefault(false)) {
            // A successful undo consumes the point so it cannot be applied twice.
            storage.clearUndoPoint()
            return SaveRamImportResult.Succeeded(preflight, checkpointCreated = true)
        }
        // Core write failed: put the pre-undo disk save and core save back.
        val diskRestored = storage.replaceCanonical(oldAtDisk).committed
        // Unlike import, this rollback does not clear the undo point.
        val coreRestored = runCatching { writeCore(currentCore) }.getOrDefault(false)
        val rollback = SaveRollbackReport(diskRestored, coreRestored)
        return SaveRamImportResult.Failed(
            rollback.failureCode("UNDO_CORE_FAILED"),
            if (rollback.complete) "撤销失败，已恢复撤销前存档" else "撤销失败，自动回滚不完整",
            rollback,
        )
    }
}
