package com.melravia.app

import android.view.SurfaceView
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.gltfio.FilamentAsset
import java.util.concurrent.ExecutorService

class OffscreenCartridgeSurface : SurfaceView {
    private companion object {
        val PROTOTYPE_SPECS = listOf(
            CartridgeRenderSpec.prototype(arrayOf(40f, 30f, 40f, 50f, 60f, 50f, 60f, 30f, 60f), true),
            CartridgeRenderSpec.prototype(arrayOf(60f, 30f, 60f, 50f, 60f, 80f, 40f, 60f, 80f), true),
            CartridgeRenderSpec.prototype(arrayOf(60f, 60f, 60f, 70f, 70f, 70f, 70f, 60f, 70f), true)
        )
        val COVER_TEXTURE_PARAMETERS = arrayOf(
            "baseColorMap",
            "baseColorTexture"
        )
    }

    private class AssetReadSession(
        val gate: CartridgeAssetPreloadGenerationGate,
        val executor: ExecutorService,
        val requests: ArrayDeque<CartridgeAssetPreloadRequest>,
        var remaining: Int,
        val onComplete: () -> Unit
    )

    private data class CachedAsset(
        val renderSpec: CartridgeRenderSpec,
        val asset: FilamentAsset
    )

    /**
     * transform holds 16 floats for a 4x4 matrix and starts all zeros, not identity. Data class
     * equality compares this array by reference, not by contents.
     */
    private data class CompositeCard(
        val presentationSlot: CartridgePresentationSlot,
        val entity: Int,
        val materialInstance: MaterialInstance,
        val transform: FloatArray = FloatArray(16),
        val submissions: CartridgeCompositeSubmissionState<Texture> = CartridgeCompositeSubmissionState()
    )

    /**
     * key is mutable but still part of equals and hashCode, so changing it after the binding is
     * stored in a hash-based collection breaks later lookups.
     */
    private data class DefaultCoverBinding(
        val gameId: String,
        val decodeFailed: Boolean,
        var key: String = ""
    )

    private data class OffscreenModelPose(
        val yaw: Float,
        val pitch: Float,
        val roll: Float,
        val screenRoll: Float
    )
}
