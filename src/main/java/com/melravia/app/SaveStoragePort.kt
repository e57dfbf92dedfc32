/*
 * Abstracts where saves live: implementations read stored assets and states, write save RAM and
 * states, and report each write as a SaveStorageWrite. Finishing a persistence attempt needs the
 * attempt that beginPersistenceAttempt returned, so begin comes first; implementations that don't
 * override these record nothing.
 */
package com.melravia.app

interface SaveStoragePort {
    fun protectionAssets(): List<StoredSaveAsset>
    fun readState(kind: SaveAssetKind, slot: Int? = null): StoredSaveAsset?

    fun writeSaveRam(bytes: ByteArray): SaveStorageWrite
    fun writeState(
        asset: StoredSaveAsset,
        screenshotPng: ByteArray? = null,
    ): SaveStorageWrite

    /** Returns null by default: no attempt is recorded. */
    fun beginPersistenceAttempt(
        kind: SavePersistenceNoticeKind,
        operationId: String,
        bytes: ByteArray,
        pairedRamVerified: Boolean = false,
    ): SavePersistenceAttempt? = null

    /** Returns false by default: nothing is published. */
    fun finishPersistenceAttempt(
        attempt: SavePersistenceAttempt,
        successful: Boolean,
        failureCode: String? = null,
    ): Boolean = false
}
