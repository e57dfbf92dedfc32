/*
 * Pairs a render spec with the generation begin assigned it.
 */
package com.melravia.app

data class CartridgeAssetPreloadRequest(
    val generation: Long,
    val renderSpec: CartridgeRenderSpec,
)
