/*
 * Declares the storage operations a save RAM transfer uses: reading and replacing the canonical
 * save, making checkpoints and history backups, and reading or clearing an undo point.
 */
package com.melravia.app

interface SaveRamTransferStoragePort {
    fun readCanonical(): ByteArray?

    fun createCheckpoint(
        bytes: ByteArray,
        reason: String,
        expectedCurrentChecksumSha256: String
    ): SaveStorageWrite

    fun replaceCanonical(bytes: ByteArray?): SaveStorageWrite

    fun createHistoryBackup(bytes: ByteArray): SaveStorageWrite

    fun readUndoPoint(): SaveRamUndoPoint?

    fun clearUndoPoint(): SaveStorageWrite
}
