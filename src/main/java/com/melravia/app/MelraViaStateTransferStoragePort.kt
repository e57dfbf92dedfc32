/*
 * Reads, writes and deletes stored save assets by kind and optional slot.
 */
package com.melravia.app

interface MelraViaStateTransferStoragePort {
    fun readState(kind: SaveAssetKind, slot: Int?): StoredSaveAsset?
    fun writeState(asset: StoredSaveAsset): SaveStorageWrite
    fun deleteState(kind: SaveAssetKind, slot: Int?): SaveStorageWrite
}
