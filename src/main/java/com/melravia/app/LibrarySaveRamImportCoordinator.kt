/*
 * Imports a GBA save into storage after a checkpoint of the current save. The raw source must pass
 * the capacity check. Its clock data is then merged from the current save, and that merged image
 * is checked again and committed. A failed checkpoint stops the import before replacement, and a
 * failed commit calls clearUndoPoint if a checkpoint was created.
 */
package com.melravia.app

class LibrarySaveRamImportCoordinator(
    private val storage: SaveRamTransferStoragePort,
) {
    fun import(
        source: ByteArray,
        reason: String,
    ): SaveRamImportResult {
        val canonical = storage.readCanonical()
        // The raw bytes are checked before retainClock, so an invalid upload is rejected
        // unchanged.
        if (GbaSaveRamCapacityPolicy.preflight(source, source.size).compatibility ==
            SaveRamCompatibility.INVALID
        ) {
            return SaveRamImportResult.Failed("INVALID_SAVE_CAPACITY", "不是受支持的 GBA 存档容量")
        }
        val retainedSource = GbaSaveImage.retainClock(canonical, source)
        val capacity = GbaSaveRamCapacityPolicy.preflight(retainedSource, retainedSource.size)
        // With no current save there is nothing to protect, so the import goes ahead without a
        // checkpoint.
        val checkpointCreated = canonical != null
        if (canonical != null) {
            val checkpoint = storage.createCheckpoint(
                bytes = canonical,
                reason = reason,
                expectedCurrentChecksumSha256 = capacity.checksumSha256,
            )
            if (!checkpoint.written || !checkpoint.successful) {
                return SaveRamImportResult.Failed("CHECKPOINT_FAILED", "无法创建导入前保护点")
            }
        }
        // copyOf passes storage its own array, separate from the one held in retainedSource.
        val imported = retainedSource.copyOf()
        val commit = storage.replaceCanonical(imported)
        if (!commit.written || !commit.successful) {
            if (checkpointCreated) storage.clearUndoPoint()
            return SaveRamImportResult.Failed("DISK_COMMIT_FAILED", "无法提交导入存档")
        }
        return SaveRamImportResult.Succeeded(
            preflight = capacity,
            checkpointCreated = checkpointCreated,
        )
    }
}
