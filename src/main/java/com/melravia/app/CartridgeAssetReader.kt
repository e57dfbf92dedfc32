/*
 * Exposes a CartridgeAssetSource as a function that returns source.read's bytes for a path.
 */
package com.melravia.app

private class CartridgeAssetReader(
    private val source: CartridgeAssetSource,
) : (String) -> ByteArray {
    override fun invoke(path: String): ByteArray = source.read(path)
}
