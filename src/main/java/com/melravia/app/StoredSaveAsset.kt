/*
 * Couples a save asset reference with the raw bytes stored for it.
 */
package com.melravia.app

data class StoredSaveAsset(
    val ref: SaveAssetRef,
    val bytes: ByteArray
)
