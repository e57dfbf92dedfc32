/*
 * Imports a save package into the current game. It first checks the package against the game, the
 * selected states and the core's save size, then takes a checkpoint, replaces the canonical save,
 * writes each selected state and pushes the adapted save RAM into the running core. Each step
 * after the checkpoint has its own rollback path: written states are undone, the previous
 * canonical save is restored, the core gets its old bytes back when the core step fails, and the
 * undo point is cleared. Failures return a code and a message, plus a rollback report once storage
 * has been changed.
 */
package com.melravia.app

class MelraViaPackageImportCoordinator(
    private val saveStorage: SaveRamTransferStoragePort,
    private val stateStorage: MelraViaStateTransferStoragePort,
) {
    fun import(
        packageData: MelraViaSavePackage,
        selectedStates: List<StoredSaveAsset>,
        game: GameIdentity,
        currentCoreIdentity: CoreBuildIdentity,
        currentCoreSaveRam: ByteArray?,
        writeCoreSaveRam: (ByteArray) -> Boolean,
    ): SaveRamImportResult {
        // A missing or empty core save fails before any storage is touched. Its size is then the
        // target capacity for the preflight check and the adapt step.
        val currentCoreSave = currentCoreSaveRam?.takeIf { it.isNotEmpty() } ?: return SaveRamImportResult.Failed("CORE_SAVE_UNAVAILABLE", "当前核心没有可写入的游戏存档")
        val currentCoreSize = currentCoreSave.size
        // The manifest's stateCount must equal the number of state entries actually carried in the
        // package.
        if (!MelraViaSavePackageCodec.matchesGame(packageData.manifest, game) || packageData.manifest.stateCount != packageData.states.size)
            return SaveRamImportResult.Failed("PACKAGE_IDENTITY_MISMATCH", "存档包身份与当前游戏不一致")
        val compatibility = MelraViaStateCompatibilityPolicy.select(packageData.states, game, currentCoreIdentity)
        val allowedChecksums = selectedStates.map { it.ref.assetId }
        val selectedCompatible = compatibility.compatible.filter { it.ref.assetId in allowedChecksums }
        // The selection is valid only if every selected assetId is unique and each one names a
        // state the policy judged compatible. For example, the ids [a, a] fail the distinct check,
        // and an id the policy rejected leaves selectedCompatible one short of allowedChecksums.
        if (allowedChecksums.distinct().size != allowedChecksums.size || selectedCompatible.size != allowedChecksums.size)
            return SaveRamImportResult.Failed("STATE_SELECTION_INVALID", UiResourceText.get(R.string.ui_the_selection_contains_incompatible_save_states, UiLanguage.CHINESE))
        val preflight = GbaSaveRamCapacityPolicy.preflight(packageData.saveRam, currentCoreSize)
        if (preflight.compatibility == SaveRamCompatibility.INVALID) return SaveRamImportResult.Failed("INVALID_SAVE_CAPACITY", "不是受支持的 GBA 存档容量")
        val oldCanonical = saveStorage.readCanonical()
        // The states are re-tagged with the current game's gameId so they are stored under this
        // game, keeping their kind and slot.
        val currentCompatibleStates = selectedCompatible.map { it.copy(ref = it.ref.copy(gameId = game.gameId)) }
        // Each target (kind, slot) is snapshotted before any write, and a null value means the
        // slot was empty.
        val oldStates = currentCompatibleStates.associate { (it.ref.kind to it.ref.slot) to stateStorage.readState(it.ref.kind, it.ref.slot) }
        // The checkpoint holds the stored canonical save when there is one, and otherwise the live
        // core save.
        val checkpoint = saveStorage.createCheckpoint(oldCanonical ?: currentCoreSave, "pre-package-import", preflight.checksumSha256)
        if (!checkpoint.written || !checkpoint.successful) return SaveRamImportResult.Failed("CHECKPOINT_FAILED", "无法创建导入前保护点")
        val canonicalWrite = saveStorage.replaceCanonical(packageData.saveRam)
        // Nothing else has been written at this point, so only the undo point is cleared.
        if (!canonicalWrite.written || !canonicalWrite.successful) { saveStorage.clearUndoPoint(); return SaveRamImportResult.Failed("DISK_COMMIT_FAILED", "无法提交包内游戏存档") }
        val writtenStates = mutableListOf<Pair<SaveAssetKind, Int?>>()
        for (state in currentCompatibleStates) {
            // The key is recorded before the write, so a slot whose write failed is rolled back
            // too.
            writtenStates += state.ref.kind to state.ref.slot
            val result = stateStorage.writeState(state)
            if (!result.written || !result.successful) {
                val statesRestored = rollbackStates(writtenStates, oldStates)
                val canonicalRestored = saveStorage.replaceCanonical(oldCanonical).committed
                saveStorage.clearUndoPoint()
                // The core was not written on this path, so its entry in the report is null.
                val rollback = SaveRollbackReport(canonicalRestored, null, statesRestored)
                return SaveRamImportResult.Failed(rollback.failureCode("STATE_COMMIT_FAILED"), if (rollback.complete) UiResourceText.get(R.string.ui_save_state_write_failed_the_save_from_before_import_was_restored, UiLanguage.CHINESE) else UiResourceText.get(R.string.ui_save_state_write_failed_automatic_rollback_is_incomplete, UiLanguage.CHINESE), rollback)
            }
        }
        // The package save is adapted to the current core's size before writing. An exception
        // thrown by the callback counts as a failed write.
        val coreApplied = runCatching { writeCoreSaveRam(GbaSaveRamCapacityPolicy.adapt(packageData.saveRam, currentCoreSize, currentCoreSave)) }.getOrDefault(false)
        if (!coreApplied) {
            val statesRestored = rollbackStates(writtenStates, oldStates)
            val canonicalRestored = saveStorage.replaceCanonical(oldCanonical).committed
            val coreReverted = runCatching { writeCoreSaveRam(currentCoreSave) }.getOrDefault(false)
            saveStorage.clearUndoPoint()
            val rollback = SaveRollbackReport(canonicalRestored, coreReverted, statesRestored)
            return SaveRamImportResult.Failed(rollback.failureCode("CORE_APPLY_FAILED"), if (rollback.complete) "核心写入失败，已恢复导入前内容" else "核心写入失败，自动回滚不完整", rollback)
        }
        // The true flag and the state count are reported only after disk and core both hold the
        // imported data.
        return SaveRamImportResult.Succeeded(preflight, true, currentCompatibleStates.size)
    }

    // Restores every written slot newest first, deleting slots that had no previous state; keeps going after a failure.
    private fun rollbackStates(written: List<Pair<SaveAssetKind, Int?>>, old: Map<Pair<SaveAssetKind, Int?>, StoredSaveAsset?>): Boolean {
        var restored = true
        for (key in written.asReversed()) {
            val oldState = old[key]
            val result = oldState?.let(stateStorage::writeState) ?: stateStorage.deleteState(key.first, key.second)
            if (!result.written || !result.successful) restored = false
        }
        return restored
    }
}
