/*
 * Maps SaveRAM transfer operations onto SessionStorage: strict canonical reads, checkpoints,
 * history backups, replacement and undo points.
 */
package com.melravia.app

/**
 * Passes calls straight through to SessionStorage.
 */
internal class SessionStorageSaveRamTransferAdapter(
    private val storage: SessionStorage,
) : SaveRamTransferStoragePort {
    override fun readCanonical(): ByteArray? = storage.readCanonicalSaveRamStrict()

    override fun createCheckpoint(
        bytes: ByteArray,
        reason: String,
        expectedCurrentChecksumSha256: String,
    ): SaveStorageWrite = storage.createSaveRamCheckpoint(
        bytes,
        reason,
        expectedCurrentChecksumSha256,
    )

    override fun createHistoryBackup(bytes: ByteArray): SaveStorageWrite {
        return storage.createSaveRamHistoryBackup(bytes)
    }

    /**
     * A null argument deletes canonical SaveRAM and its manifest.
     */
    override fun replaceCanonical(bytes: ByteArray?): SaveStorageWrite {
        return storage.replaceCanonicalSaveRam(bytes)
    }

    /**
     * Null for a missing or invalid undo pair; the point is not compared with current SaveRAM
     * here.
     */
    override fun readUndoPoint(): SaveRamUndoPoint? = storage.pendingSaveRamUndo()

    override fun clearUndoPoint(): SaveStorageWrite {
        return storage.clearPendingSaveRamUndo()
    }
}
