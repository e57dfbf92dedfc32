package com.melravia.app

import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.FilamentAsset
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class OffscreenCartridgeSurface : SurfaceView {
    private val engine: Engine
    private var swapChain: SwapChain? = null
    private val uiHelper: UiHelper
    private val compositeScene: Scene
    private val compositeView: View
    private val compositeCamera: Camera
    private val slots: List<OffscreenSlot>
    private var destroyed = false
    private var insertionDock: CartridgeDockMesh? = null
    private val transparentCompositeBackground: Boolean
    private val compositeCards: MutableList<CompositeCard> = ArrayList<CompositeCard>()
    private val baseAssetTransforms: MutableMap<Int?, FloatArray> = HashMap<Int?, FloatArray>()
    /**
     * These are scratch matrices shared by every applySlotPose call. That avoids allocating on
     * each pose, but calls must not overlap.
     */
    private val poseYawMatrix = FloatArray(16)
    private val posePitchMatrix = FloatArray(16)
    private val poseRollMatrix = FloatArray(16)
    private val poseYawPitchMatrix = FloatArray(16)
    private val poseDynamicRotation = FloatArray(16)
    private val poseLocalTransform = FloatArray(16)
    private val poseScreenRollMatrix = FloatArray(16)
    private val poseFinalTransform = FloatArray(16)
    private val compositorProbeVariant: CompositorProbeVariant
    private val compositorMaterial: Material
    private val compositorVertexBuffer: VertexBuffer
    private val compositorIndexBuffer: IndexBuffer
    private val compositeSampler: TextureSampler
    private var presentationFrame: CartridgePresentationFrame
    var insertionOcclusionY: Float? = null
    private val cartridgeQuality: CartridgeRenderQuality
    private var compositeDirty = false
    private val requiredFrameAdmission = CartridgeRequiredFrameAdmission()

    /**
     * This is the standard sRGB decoding curve. For example, 0.5 maps to about 0.214 and 0.04 maps
     * to about 0.0031.
     */
    private fun Float.srgbChannelToLinear(): Float =
        if (this <= 0.04045f) this / 12.92f else ((this + 0.055f) / 1.055f).pow(2.4f)

    private fun transformAsset(asset: FilamentAsset): FloatArray {
        val aabb = asset.boundingBox
        val radius = max(aabb.halfExtent[0], max(aabb.halfExtent[1], aabb.halfExtent[2]))
        val modelZoom = 1f
        // The largest half-extent is scaled to 1. For example, half-extents (2, 1, 0.5) give
        // radius 2 and scale 0.5. A zero radius would give an infinite scale.
        val modelTransformScale = (1f / radius) * modelZoom
        val modelTransform = FloatArray(16)
        android.opengl.Matrix.setIdentityM(modelTransform, 0)
        android.opengl.Matrix.translateM(
            modelTransform,
            0,
            -aabb.center[0] * modelTransformScale,
            -aabb.center[1] * modelTransformScale,
            -4f - aabb.center[2] * modelTransformScale
        )
        android.opengl.Matrix.scaleM(
            modelTransform,
            0,
            modelTransformScale,
            modelTransformScale,
            modelTransformScale,
        )
        val carouselSweep = FloatArray(16)
        android.opengl.Matrix.setRotateM(carouselSweep, 0, -90f, 0f, 1f, 0f)
        val modelTransformWithCarouselSweep = FloatArray(16)
        // Both multiplications add on the right, so the result is T × S × R. The -90° sweep
        // rotates model coordinates before they are scaled and translated.
        android.opengl.Matrix.multiplyMM(
            modelTransformWithCarouselSweep,
            0,
            modelTransform,
            0,
            carouselSweep,
            0,
        )
        val transformManager = engine.transformManager
        transformManager.setTransform(
            transformManager.getInstance(asset.root),
            modelTransformWithCarouselSweep,
        )
        // The matrix is also kept by the caller as the base pose for applySlotPose.
        return modelTransformWithCarouselSweep.copyOf()
    }

    private fun applySlotPose(
        slot: OffscreenCartridgeSurface.OffscreenSlot,
        pose: CartridgeSlotTransform,
    ): Boolean {
        val modelPose =
            OffscreenCartridgeSurface.OffscreenModelPose(
                modelYaw = pose.modelYaw,
                modelPitch = pose.modelPitch,
                modelRoll = pose.modelRoll,
                modelScreenRoll = pose.modelScreenRoll,
            )
        // Returns false for an unchanged pose, so callers can skip marking the frame dirty.
        if (slot.lastPose == modelPose) return false
        // The base transform must have been recorded under this asset's root entity. Otherwise
        // checkNotNull throws IllegalStateException.
        val baseTransform =
            checkNotNull(baseAssetTransforms[slot.asset.root]) {
                "Missing base transform for ${slot.renderSpec.gameId}"
            }
        android.opengl.Matrix.setRotateM(poseYawMatrix, 0, pose.modelYaw, 0f, 1f, 0f)
        android.opengl.Matrix.setRotateM(posePitchMatrix, 0, pose.modelPitch, 1f, 0f, 0f)
        android.opengl.Matrix.setRotateM(poseRollMatrix, 0, pose.modelRoll, 0f, 0f, 1f)
        android.opengl.Matrix.multiplyMM(
            poseYawPitchMatrix,
            0,
            poseYawMatrix,
            0,
            posePitchMatrix,
            0
        )
        android.opengl.Matrix.multiplyMM(
            poseDynamicRotation,
            0,
            poseYawPitchMatrix,
            0,
            poseRollMatrix,
            0
        )
        android.opengl.Matrix.multiplyMM(
            poseLocalTransform,
            0,
            baseTransform,
            0,
            poseDynamicRotation,
            0,
        )
        android.opengl.Matrix.setRotateM(
            poseScreenRollMatrix,
            0,
            pose.modelScreenRoll,
            0f,
            0f,
            1f,
        )
        // The final transform is screenRoll × base × yaw × pitch × roll. Roll acts first in model
        // space, and the screen roll is applied last about the view Z axis.
        android.opengl.Matrix.multiplyMM(
            poseFinalTransform,
            0,
            poseScreenRollMatrix,
            0,
            poseLocalTransform,
            0,
        )
        val transformManager = engine.transformManager
        transformManager.setTransform(
            transformManager.getInstance(slot.asset.root),
            poseFinalTransform,
        )
        slot.lastPose = modelPose
        return true
    }

    private fun updatePlasticSweep(
        slot: OffscreenCartridgeSurface.OffscreenSlot,
        center: Float,
    ): Boolean {
        if (cartridgeQuality.lightweightMaterials) return false
        // The negated comparison also treats a NaN center as out of range, so NaN removes the
        // sweep light the same way a negative center does.
        if (!(center >= 0f) || slot.renderSpec.shellMaterial != CartridgeShellMaterial.ORIGINAL_PLASTIC) {
            if (!slot.plasticSweepActive) return false
            // The light entity is removed from the scene but kept in the slot, so a later
            // activation reuses it.
            slot.plasticSweepLight?.let(slot.scene::removeEntity)
            slot.plasticSweepActive = false
            return true
        }

        val light = slot.plasticSweepLight ?: EntityManager.get().create().also { entity ->
            LightManager.Builder(LightManager.Type.SPOT)
                .lightChannel(0, false)
                .lightChannel(1, true)
                .position(0f, 0f, -1.5f)
                .direction(0f, 0f, -1f)
                .falloff(6f)
                .spotLightCone(0.020f, 0.620f)
                .intensity(0f)
                .castShadows(false)
                .build(engine, entity)
            slot.plasticSweepLight = entity
        }
        val renderableManager = engine.renderableManager
        // Channel membership is assigned only when the sweep turns on. Materials changed while it
        // is active keep their earlier assignment.
        if (!slot.plasticSweepActive) {
            // Only renderables made entirely of plastic shell materials receive the sweep light.
            slot.asset.entities.forEach { entity ->
                val instance = renderableManager.getInstance(entity)
                if (instance != 0) {
                    // all() is true for a renderable with no primitives, so such a renderable also
                    // joins channel 1.
                    val plastic = (0 until renderableManager.getPrimitiveCount(instance)).all { index ->
                        renderableManager.getMaterialInstanceAt(instance, index).name in
                            setOf("Cartrough", "CartroughRear", "cARTsmooth", "cARTsmoothRear")
                    }
                    renderableManager.setLightChannel(instance, 1, plastic)
                }
            }
        }
        if (!slot.plasticSweepActive) slot.scene.addEntity(light)
        slot.plasticSweepActive = true
        val lightManager = engine.lightManager
        val instance = lightManager.getInstance(light)
        val envelope = CartridgeSweepPolicy.envelope(center)
        // Center 0 puts the light at (-1.65, 0.95), 0.5 at (0, 0) and 1 at (1.65, -0.95). The
        // light crosses the card diagonally at a fixed depth.
        lightManager.setPosition(
            instance,
            -1.65f + center * 3.3f,
            0.95f - center * 1.9f,
            -1.5f,
        )
        lightManager.setIntensityCandela(instance, 90_000f * envelope)
        return true
    }

    private fun addLights(scene: Scene): List<Int> {
        fun frontCos(y: Float, p: Float, r: Float): Float =
            -r / sqrt(y * y + p * p + r * r)

        val y = -0.55f
        val p = -0.65f
        val r = -0.70f
        val fc = frontCos(y, p, r)
        val keyIntensity = 32_000.0f
        // The same frontCos call is both multiplied and divided out, so ki equals keyIntensity,
        // 32,000, whatever the direction. The factor is about 0.70 / 1.102 ≈ 0.635.
        val ki = fc * keyIntensity / frontCos(y, p, r)
        Log.i(
            "PocketLink3DPhase2",
            "studio key sideStudy=false direction=$y,$p,$r intensity=$ki",
        )
        return listOf(
            addLight(scene, y, p, r, ki, 1f, 1f, 1f, castsShadows = false),
        )
    }

    private fun addLight(
        scene: Scene,
        x: Float,
        y: Float,
        z: Float,
        intensity: Float,
        red: Float,
        green: Float,
        blue: Float,
        castsShadows: Boolean = false,
    ): Int {
        val light = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.SUN)
            .sunAngularRadius(1.9f)
            .intensity(intensity)
            .direction(x, y, z)
            .color(red, green, blue)
            .castShadows(castsShadows)
            .build(engine, light)
        scene.addEntity(light)
        return light
    }

    private fun createCompositeCards() {
        val caseVisualSlots =
            when (compositorProbeVariant) {
                CompositorProbeVariant.EMPTY -> emptyList()
                else -> CartridgePresentationSlot.values().toList()
            }
        val fallbackTexture = slots.firstOrNull()?.colorTexture
        caseVisualSlots.forEach { visualSlot ->
            val presentedSlot =
                presentationFrame.slots.firstOrNull { it.slot == visualSlot }
            // A card uses the texture of the slot at the same index as its entry in
            // presentationFrame. If there is none, it uses the first slot's texture. With no slots
            // at all, the card is skipped.
            val colorTexture =
                presentedSlot
                    ?.let { presentationFrame.slots.indexOf(it) }
                    ?.let(slots::getOrNull)
                    ?.colorTexture
                    ?: fallbackTexture
                    ?: return@forEach
            val material = compositorMaterial.createInstance()
            material.setParameter(
                "cardTexture",
                compositeTexture(colorTexture),
                compositeSampler,
            )
            // Unpresented slots still get a card, kept invisible with alpha 0.
            material.setParameter("alpha", if (presentedSlot == null) 0f else 1f)
            material.setParameter("sideBrightness", presentedSlot?.transform?.carouselBrightness ?: 1f)
            material.setParameter("insertionClip", -4f, 0.001f)
            val entity = EntityManager.get().create()
            RenderableManager.Builder(1)
                .boundingBox(Box(0f, 0f, 0f, 2f, 2f, 0.01f))
                .culling(false)
                .castShadows(false)
                .receiveShadows(false)
                .geometry(
                    0,
                    RenderableManager.PrimitiveType.TRIANGLES,
                    compositorVertexBuffer,
                    compositorIndexBuffer,
                    0,
                    6,
                )
                .material(0, material)
                .build(engine, entity)
            // Cards need a transform component so they can be positioned later.
            if (!engine.transformManager.hasComponent(entity)) {
                engine.transformManager.create(entity)
            }
            // Blend order follows the enum ordinal, so translucent cards composite in a fixed slot
            // order.
            engine.renderableManager.setBlendOrderAt(
                engine.renderableManager.getInstance(entity),
                0,
                visualSlot.ordinal
            )
            compositeScene.addEntity(entity)
            compositeCards.add(
                CompositeCard(visualSlot, entity, material)
            )
        }
    }

    private fun configureCompositeView() {
        // This is a fixed -1..1 orthographic volume. With the eye at z = 1 and near/far of 0.1/10,
        // visible depth runs from z = 0.9 to z = -9.
        compositeCamera.setProjection(
            Camera.Projection.ORTHO,
            -1.0,
            1.0,
            -1.0,
            1.0,
            0.1,
            10.0,
        )
        compositeCamera.lookAt(
            0.0,
            0.0,
            1.0,
            0.0,
            0.0,
            0.0,
            0.0,
            1.0,
            0.0
        )
        compositeView.scene = compositeScene
        compositeView.camera = compositeCamera
        compositeView.blendMode =
            if (transparentCompositeBackground) View.BlendMode.TRANSLUCENT else View.BlendMode.OPAQUE
        compositeView.isPostProcessingEnabled = false
        compositeView.antiAliasing = View.AntiAliasing.NONE
    }

    private fun configureSurfaceCallbacks() {
        uiHelper.renderCallback =
            object : UiHelper.RendererCallback {
                override fun onNativeWindowChanged(surface: Surface) {
                    if (destroyed) return
                    // The old swap chain is destroyed before a new one is made for the replacement
                    // window.
                    swapChain?.let(engine::destroySwapChain)
                    swapChain = engine.createSwapChain(surface, uiHelper.swapChainFlags)
                    // Admission is reset and the frame marked dirty so the new surface gets drawn
                    // even when nothing else changed.
                    requiredFrameAdmission.resetForSurface()
                    compositeDirty = true
                    scheduleFrameIfNeeded()
                }

                override fun onDetachedFromSurface() {
                    if (destroyed) return
                    swapChain?.let(engine::destroySwapChain)
                    swapChain = null
                    // This blocks until queued GPU work finishes, so the surface can go away
                    // safely after detach.
                    engine.flushAndWait()
                }

                override fun onResized(width: Int, height: Int) {
                    if (!destroyed && width > 0 && height > 0) {
                        resizeComposite(width, height)
                    }
                }
            }
    }

    private fun resizeComposite(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        compositeView.viewport = Viewport(0, 0, width, height)
        applyCompositeTransforms(width, height)
        compositeDirty = true
        scheduleFrameIfNeeded()
        Log.i(
            "PocketLink3DPhase2",
            "offscreen composite resized; viewport=${width}x${height}",
        )
    }

    var insertionDockY: Float = 0f
        set(value) {
            field = value
            insertionDock?.setDesignY(value)
            insertionDock?.resize(width, height)
            compositeDirty = true
            scheduleFrameIfNeeded()
        }

    fun setInsertionDockOpacity(value: Float) {
        insertionDock?.opacity(value)
        compositeDirty = true
        scheduleFrameIfNeeded()
    }

    fun refreshTheme() {
        val dark = GameTransitionPalette.from(context) == GameTransitionPalette.DARK
        // A redraw is requested only when the dock reports that its theme actually changed.
        if (insertionDock?.refreshTheme(dark) == true) {
            compositeDirty = true
            scheduleFrameIfNeeded()
        }
    }

    fun setInsertionDock(alignment: CartridgeInsertionAlignment?) {
        if (alignment == null) {
            insertionDock?.release()
            insertionDock = null
        } else {
            val current = insertionDock
            if (current != null) {
                // An existing dock is realigned in place, and its opacity is reset to fully
                // visible, overriding any earlier fade.
                current.realign(alignment)
                current.opacity(1f)
            } else {
                val dark =
                    GameTransitionPalette.from(context) == GameTransitionPalette.DARK
                insertionDock = CartridgeDockMesh(engine, compositeScene, alignment, dark)
            }
        }
        // This runs for new and reused docks, and does nothing once the dock has been released.
        insertionDock?.setDesignY(insertionDockY)
        insertionDock?.resize(width, height)
        compositeDirty = true
        scheduleFrameIfNeeded()
        Log.i(
            "PocketInsertion",
            "dock configured; viewport=${width}x${height}; alignment=$alignment",
        )
    }

}
