package com.melravia.app

import android.content.Context
import android.view.SurfaceView
import com.google.android.filament.RenderTarget
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.gltfio.FilamentAsset

/**
 * SurfaceView holding offscreen Filament render slots. Each slot owns a fixed scene, view, camera,
 * color and depth textures and render target. Only its asset, render spec, last pose and
 * sweep-light state can be replaced.
 */
class OffscreenCartridgeSurface(context: Context) : SurfaceView(context) {
    /** One offscreen Filament render slot. */
    private data class OffscreenSlot(
        val renderSlotId: Int,
        var asset: FilamentAsset,
        var renderSpec: CartridgeRenderSpec,
        val scene: Scene,
        val view: View,
        val cameraEntity: Int,
        val colorTexture: Texture,
        val depthTexture: Texture,
        val renderTarget: RenderTarget,
        val lightEntities: List<Int>,
        var lastPose: OffscreenModelPose? = null,
        var plasticSweepLight: Int? = null,
        var plasticSweepActive: Boolean = false,
    )

    /** Asset bytes read for a preload request. */
    private data class PendingAssetBytes(
        val session: AssetReadSession,
        val request: CartridgeAssetPreloadRequest,
        val bytes: ByteArray,
        val coverBytes: PreparedCartridgeCover?,
        val readNanos: Long,
    )

}
