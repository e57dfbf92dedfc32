/*
 * Adapts SessionStorage to SaveStoragePort, binding one core build at construction and passing it
 * to state reads, protection loads and persistence receipts. Persistence attempts, state writes
 * and reads are forwarded directly, while SaveRAM writes go through save with no automatic state.
 */
package com.melravia.app

internal class SessionStorageSaveAdapter(
    private val storage: SessionStorage,
    private val coreBuild: CoreBuildIdentity,
) : SaveStoragePort {
    override fun beginPersistenceAttempt(
        kind: SavePersistenceNoticeKind,
        operationId: String,
        bytes: ByteArray,
        pairedRamVerified: Boolean,
    ): SavePersistenceAttempt? = storage.beginPersistenceAttempt(
        kind = kind,
        operationId = operationId,
        bytes = bytes,
        pairedRamVerified = pairedRamVerified,
    )

    override fun finishPersistenceAttempt(
        attempt: SavePersistenceAttempt,
        successful: Boolean,
        failureCode: String?,
    ): Boolean = storage.finishPersistenceAttempt(
        attempt,
        successful,
        failureCode,
        coreBuild,
    )

    /**
     * SaveRAM writes carry no auto state. Only the written flag and the error are kept.
     */
    override fun writeSaveRam(bytes: ByteArray): SaveStorageWrite {
        // With a null autoState, stateWritten is always false. saveRamWritten is false both on
        // failure and when the merged bytes equal the stored ones, so callers tell those cases
        // apart by the error.
        val result = storage.save(bytes, autoState = null)
        return SaveStorageWrite(result.saveRamWritten, result.error)
    }

    override fun writeState(asset: StoredSaveAsset, screenshotPng: ByteArray?): SaveStorageWrite {
        return storage.writeStateAsset(asset, screenshotPng)
    }

    override fun readState(kind: SaveAssetKind, slot: Int?): StoredSaveAsset? {
        return storage.readStateAsset(kind, coreBuild, slot)
    }

    override fun protectionAssets(): List<StoredSaveAsset> {
        return storage.protectionAssets(coreBuild)
    }
}
