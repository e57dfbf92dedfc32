/*
 * Function object that reads a cartridge asset's bytes by name through the surface.
 */
package com.melravia.app

private class OffscreenCartridgeSurfaceCreateAssetBytes(private val surface: OffscreenCartridgeSurface) : (String) -> ByteArray {
    override fun invoke(assetName: String) = surface.readCartridgeAsset(assetName)
}
