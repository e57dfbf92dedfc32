/*
 * Describes one stored save asset by game, size, SHA-256 checksum and optional slot, and rejects
 * inconsistent values at construction.
 */
package com.melravia.app

data class SaveAssetRef(
    val assetId: String,
    val kind: SaveAssetKind,
    val gameId: String,
    val coreBuild: CoreBuildIdentity?,
    val createdAt: Long,
    val byteSize: Int,
    val checksumSha256: String,
    val schemaVersion: Int = 1,
    val slot: Int? = null,
    val sourceOperationId: String? = null,
    val legacy: Boolean = false,
    val protectionTrigger: StateProtectionTrigger? = null,
    val protectionSourceKind: SaveAssetKind? = null,
    val protectionSourceSlot: Int? = null
) {
    init {
        require(assetId.isNotBlank())
        require(gameId.isNotBlank())
        require(createdAt >= 0)
        require(byteSize > 0)
        // Only the length is checked, so any 64-character string passes; 64 is the length of a hex
        // SHA-256 digest.
        require(checksumSha256.length == 64)
        require(schemaVersion > 0)
        require(slot == null || slot > 0)
        require(protectionSourceSlot == null || protectionSourceSlot > 0)
        // Other kinds must leave all three protection fields null; a PROTECTION asset may still
        // leave them null.
        require(kind == SaveAssetKind.PROTECTION || protectionTrigger == null)
        require(kind == SaveAssetKind.PROTECTION || protectionSourceKind == null)
        require(kind == SaveAssetKind.PROTECTION || protectionSourceSlot == null)
    }
}
