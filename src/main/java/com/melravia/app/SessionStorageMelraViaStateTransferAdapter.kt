/*
 * Adapts SessionStorage to the state-transfer port with one core build fixed for reads; writes and
 * deletes pass straight through to storage's own checks.
 */
package com.melravia.app

internal class SessionStorageMelraViaStateTransferAdapter(
    private val storage: SessionStorage,
    private val coreBuild: CoreBuildIdentity,
) : MelraViaStateTransferStoragePort {
    override fun readState(kind: SaveAssetKind, slot: Int?): StoredSaveAsset? {
        return storage.readStateAsset(kind, coreBuild, slot)
    }

    override fun writeState(asset: StoredSaveAsset): SaveStorageWrite {
        return storage.writeStateAsset(asset)
    }

    override fun deleteState(kind: SaveAssetKind, slot: Int?): SaveStorageWrite {
        return storage.deleteStateAsset(kind, slot)
    }
}
