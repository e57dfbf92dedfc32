/*
 * Pairs the loaded save asset with an optional protection asset, which may be null.
 */
package com.melravia.app

data class StateLoadResult(
    val loadedAsset: SaveAssetRef,
    val protectionAsset: SaveAssetRef?
)
