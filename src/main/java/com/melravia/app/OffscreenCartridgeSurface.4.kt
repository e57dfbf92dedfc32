package com.melravia.app

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.RenderTarget
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import java.io.File
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import java.util.LinkedHashMap

@Suppress("LongParameterList")
class OffscreenCartridgeSurface(
    context: Context,
    private val cartridgeQuality: CartridgeRenderQuality,
    private val transparentCompositeBackground: Boolean,
    private val coverLanguage: UiLanguage,
    private val mimiGesture: MimiGesture,
) : SurfaceView(context) {
    private val engine: Engine
    private val assetLoader: AssetLoader
    private val resourceLoader: ResourceLoader
    private val slots = mutableListOf<OffscreenSlot>()
    private val modelBytes = CartridgeResourceByteCache()
    /**
     * These maps are keyed by asset object identity, not by equality.
     */
    private val coverTextures = IdentityHashMap<FilamentAsset, Texture>()
    private val defaultCoverBindings = IdentityHashMap<FilamentAsset, DefaultCoverBinding>()
    private val coverFlowStore = CoverFlowStore()
    /**
     * lowAppearance is non-null exactly when lightweightMaterials is set. Later branches use it as
     * the quality switch.
     */
    private val lowAppearance = if (cartridgeQuality.lightweightMaterials) {
        LowQualityCartridgeAppearance()
    } else {
        null
    }
    private val shellAppearance = CartridgeShellAppearance()
    private val baseAssetTransforms = mutableMapOf<Int, FloatArray>()
    private val coverSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.CLAMP_TO_EDGE,
    ).also {
        it.anisotropy = cartridgeQuality.anisotropy
    }
    private val defaultCoverSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.CLAMP_TO_EDGE,
    )
    private var presentationFrame = CartridgePresentationFrame.single("", 0.0f)
    private val dirtyRenderSlotIds = mutableSetOf<Int>()
    private var compositeDirty = false
    private val colorGrading: ColorGrading
    private val indirectLight: IndirectLight?

    init {
        engine = Engine.Builder()
            .featureLevel(
                if (cartridgeQuality.lightweightMaterials) {
                    Engine.FeatureLevel.FEATURE_LEVEL_1
                } else {
                    Engine.FeatureLevel.FEATURE_LEVEL_3
                },
            )
            .build()
        indirectLight = if (cartridgeQuality.lightweightMaterials) {
            null
        } else {
            IndirectLight.Builder()
                .irradiance(1, floatArrayOf(0.40f, 0.58f, 0.48f))
                .build(engine)
        }
        assetLoader = AssetLoader(engine, UbershaderProvider(engine), EntityManager.get())
        resourceLoader = ResourceLoader(engine)
        colorGrading = ColorGrading.Builder()
            .toneMapping(ColorGrading.ToneMapping.LINEAR)
            .build(engine)
    }

    private fun loadOffscreenSlots(initialAssets: CartridgeInitialAssets?) {
        // Render targets scale a 1024 x 760 base through the quality setting, and every slot gets
        // the same size.
        val targetWidth = cartridgeQuality.targetSize(1024)
        val targetHeight = cartridgeQuality.targetSize(760)
        // Model bytes shared by slots that use the same model asset.
        val loadedModels = LinkedHashMap<String, ByteArray>()
        presentationFrame.slots.forEachIndexed { index, presented ->
            val scene = engine.createScene()
            scene.setSkybox(null)
            // In lightweight mode this passes null, which leaves the scene without indirect light.
            scene.setIndirectLight(indirectLight)
            val cameraEntity = EntityManager.get().create()
            val camera = engine.createCamera(cameraEntity)
            // Aperture f/16, shutter 0.008 s (1/125) and ISO 100 set the exposure that all
            // lighting is scaled by.
            camera.setExposure(16.0f, 0.008f, 100.0f)
            // The eye sits at z = 1 and looks down -z toward z = -4, with +y up.
            camera.lookAt(0.0, 0.0, 1.0, 0.0, 0.0, -4.0, 0.0, 1.0, 0.0)
            // The aspect 1.3473684210526315 is 1024 / 760, the base target ratio. Geometry outside
            // the 1.0 to 12.0 depth range is clipped.
            camera.setLensProjection(56.0, 1.3473684210526315, 1.0, 12.0)
            // Usage 17: color attachment that can also be sampled by the composite pass.
            val colorTexture = Texture.Builder()
                .width(targetWidth)
                .height(targetHeight)
                .levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(
                    if (cartridgeQuality.lightweightMaterials) {
                        Texture.InternalFormat.RGBA8
                    } else {
                        Texture.InternalFormat.RGBA16F
                    },
                )
                .usage(17)
                .build(engine)
            // Usage 2: depth attachment.
            val depthTexture = Texture.Builder()
                .width(targetWidth)
                .height(targetHeight)
                .levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.DEPTH24)
                .usage(2)
                .build(engine)
            val renderTarget = RenderTarget.Builder()
                .texture(RenderTarget.AttachmentPoint.COLOR, colorTexture)
                .texture(RenderTarget.AttachmentPoint.DEPTH, depthTexture)
                .build(engine)
            val view = engine.createView()
            view.setScene(scene)
            view.setCamera(camera)
            view.setViewport(Viewport(0, 0, targetWidth, targetHeight))
            view.setRenderTarget(renderTarget)
            val renderQuality = view.getRenderQuality()
            renderQuality.hdrColorBuffer = View.QualityLevel.HIGH
            view.setRenderQuality(renderQuality)
            val dynamicResolutionOptions = view.getDynamicResolutionOptions()
            // Dynamic resolution stays off with both scales at 1.0, so each view always fills its
            // whole fixed-size render target.
            dynamicResolutionOptions.enabled = false
            dynamicResolutionOptions.minScale = 1.0f
            dynamicResolutionOptions.maxScale = 1.0f
            dynamicResolutionOptions.quality = View.QualityLevel.HIGH
            view.setDynamicResolutionOptions(dynamicResolutionOptions)
            val multiSampleAntiAliasingOptions = view.getMultiSampleAntiAliasingOptions()
            multiSampleAntiAliasingOptions.enabled = true
            multiSampleAntiAliasingOptions.sampleCount = cartridgeQuality.msaaSamples
            view.setMultiSampleAntiAliasingOptions(multiSampleAntiAliasingOptions)
            view.setAntiAliasing(
                if (cartridgeQuality.fxaaEnabled) View.AntiAliasing.FXAA else View.AntiAliasing.NONE,
            )
            val ambientOcclusionOptions = view.getAmbientOcclusionOptions()
            ambientOcclusionOptions.enabled = false
            if (ambientOcclusionOptions.enabled) {
                ambientOcclusionOptions.radius = 0.12f
                ambientOcclusionOptions.intensity = 0.55f
                ambientOcclusionOptions.power = 1.0f
                ambientOcclusionOptions.resolution = 0.5f
            }
            view.setAmbientOcclusionOptions(ambientOcclusionOptions)
            val bloomOptions = view.getBloomOptions()
            bloomOptions.enabled = false
            bloomOptions.strength = 0.01f
            view.setBloomOptions(bloomOptions)
            view.setShadowingEnabled(false)
            val softShadowOptions = view.getSoftShadowOptions()
            softShadowOptions.penumbraScale = 1.35f
            softShadowOptions.penumbraRatioScale = 1.2f
            view.setSoftShadowOptions(softShadowOptions)
            // OPAQUE is chosen only when lightweight materials and a transparent composite
            // background are both set. Every other case renders translucent.
            view.setBlendMode(
                if (cartridgeQuality.lightweightMaterials && transparentCompositeBackground) {
                    View.BlendMode.OPAQUE
                } else {
                    View.BlendMode.TRANSLUCENT
                },
            )
            view.setColorGrading(colorGrading)
            val renderSpec = presented.renderSpec
            // Within one load, slots that share a model asset reuse the same byte array. The
            // shared byte cache is consulted only on the first use.
            val bytes = loadedModels.getOrPut(renderSpec.modelAsset) {
                modelBytes.read(renderSpec.modelAsset) { path ->
                    initialAssets?.models?.get(path) ?: readCartridgeAsset(path)
                }
            }
            val asset = createAsset(renderSpec, bytes)
            scene.addEntities(asset.entities)
            val lights = if (cartridgeQuality.lightweightMaterials) emptyList() else addLights(scene)
            val slot = OffscreenSlot(
                index,
                asset,
                presented.renderSpec,
                scene,
                view,
                cameraEntity,
                colorTexture,
                depthTexture,
                renderTarget,
                lights,
            )
            // The pose is applied before the slot joins the list, so a slot is never visible with
            // an unposed asset.
            applySlotPose(slot, presented.transform)
            slots.add(slot)
        }
        // This runs once, after every slot's asset has loaded its resources.
        resourceLoader.evictResourceData()
    }

    private fun readCartridgeAsset(path: String): ByteArray =
        CartridgeAssetSource(context).read(path)

    /**
     * This overload reads model bytes without consulting initial assets and always reads the cover
     * again.
     */
    private fun createAsset(spec: CartridgeRenderSpec): FilamentAsset =
        createAsset(
            spec,
            modelBytes.read(spec.modelAsset) { path -> readCartridgeAsset(path) },
            readCoverBytes(spec),
        )

    private fun createAsset(
        spec: CartridgeRenderSpec,
        bytes: ByteArray,
        coverBytes: PreparedCartridgeCover? = readCoverBytes(spec),
    ): FilamentAsset {
        val asset = createUnloadedAsset(spec, bytes)
        resourceLoader.loadResources(asset)
        finishAssetLoad(asset, spec, coverBytes)
        return asset
    }

    private fun createUnloadedAsset(spec: CartridgeRenderSpec, bytes: ByteArray): FilamentAsset =
        assetLoader.createAsset(ByteBuffer.wrap(bytes))
            ?: error("Unable to create Filament asset: ${spec.modelAsset}")

    private fun finishAssetLoad(
        asset: FilamentAsset,
        spec: CartridgeRenderSpec,
        coverBytes: PreparedCartridgeCover? = readCoverBytes(spec),
    ) {
        // Source data is released only after loadResources has consumed it.
        asset.releaseSourceData()
        // The base transform is stored under the root entity's id and is overwritten if the asset
        // is reloaded.
        baseAssetTransforms[asset.root] = transformAsset(asset)
        applyShellAppearance(asset, spec)
        applyCoverTexture(asset, spec, coverBytes)
    }

    private fun readCoverBytes(spec: CartridgeRenderSpec): PreparedCartridgeCover? {
        // The production GBA model without a cover file uses a bundled cover asset. The value
        // "embedded" keeps the model's own label, so no cover is returned.
        if (spec.modelAsset == "models/melravia-gba-cartridge-production.glb" && spec.coverFilePath == null) {
            if (spec.coverAsset == "embedded") {
                return null
            }
            // Failures to open or prepare the bundled cover return null without logging.
            return runCatching {
                context.assets.open(spec.coverAsset).use { stream ->
                    CartridgeCoverPreparation.prepare(stream.readBytes())
                }
            }.getOrNull()
        }
        val coverFilePath = spec.coverFilePath ?: return null
        // A missing path or a non-file also yields null without a log. Only thrown errors are
        // logged.
        return runCatching {
            File(coverFilePath)
                .takeIf { it.isFile }
                ?.readBytes()
                ?.let { CartridgeCoverPreparation.prepare(it) }
        }.onFailure {
            Log.w("PocketLink3DPhase2", "cover read failed; gameId=${spec.gameId}; path=$coverFilePath", it)
        }.getOrNull()
    }

    private fun applyCoverTexture(
        asset: FilamentAsset,
        spec: CartridgeRenderSpec,
        coverBytes: PreparedCartridgeCover?,
    ) {
        val coverFilePath = spec.coverFilePath
        // Models other than the production one, with no cover file, get no cover. Any earlier
        // cover texture and binding for this asset are dropped.
        if (coverFilePath == null && spec.modelAsset != "models/melravia-gba-cartridge-production.glb") {
            defaultCoverBindings.remove(asset)
            coverTextures.remove(asset)?.let { engine.destroyTexture(it) }
            return
        }
        val decodedTexture = coverBytes?.let { cover ->
            runCatching { cover.createTexture(engine) }
                .onFailure {
                    Log.w("PocketLink3DPhase2", "cover decode failed; using default cover; gameId=${spec.gameId}", it)
                }
                .getOrNull()
        }
        val binding = if (decodedTexture == null) {
            // decodeFailed is true whenever a cover was expected, either a file path or a
            // non-embedded asset, and no texture came out. This covers read failures as well as
            // decode failures.
            DefaultCoverBinding(spec.gameId, coverFilePath != null || spec.coverAsset != "embedded")
        } else {
            null
        }
        // Without a decoded cover, a generated default cover is drawn into a new texture.
        val texture = decodedTexture ?: Texture.Builder()
            .width(768)
            .height(768)
            .levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.SRGB8_A8)
            .build(engine)
            .also {
                // binding is non-null here because it is built whenever decodedTexture is null.
                // The first draw always animates.
                uploadDefaultCover(
                    it,
                    binding!!,
                    SystemClock.uptimeMillis(),
                    true,
                    spec.shellColor ?: DEFAULT_CARTRIDGE_SHELL_COLOR,
                )
            }
        // The generated default cover uses the sampler without anisotropy.
        val sampler = if (decodedTexture == null) defaultCoverSampler else coverSampler
        // In lightweight mode the appearance helper binds the cover. Otherwise every material
        // instance named "gblabel" gets the first supported texture parameter.
        var bound = lowAppearance?.bindCover(asset, texture, sampler) ?: false
        if (lowAppearance == null) {
            for (instance in asset.instance.materialInstances) {
                if (instance.name.equals("gblabel", ignoreCase = true)) {
                    val material = instance.material
                    val parameter = COVER_TEXTURE_PARAMETERS.firstOrNull { material.hasParameter(it) }
                    if (parameter != null) {
                        instance.setParameter(parameter, texture, sampler)
                        bound = true
                    }
                }
            }
        }
        // If nothing accepted the texture, it is destroyed, and any cover already bound to the
        // asset stays in place.
        if (!bound) {
            engine.destroyTexture(texture)
            Log.w("PocketLink3DPhase2", "GLB has no supported label texture parameter; gameId=${spec.gameId}")
            return
        }
        // The previous texture is destroyed only after the new one is bound, so the material never
        // points at a freed texture.
        coverTextures.remove(asset)?.let { engine.destroyTexture(it) }
        coverTextures[asset] = texture
        if (binding == null) {
            defaultCoverBindings.remove(asset)
        } else {
            defaultCoverBindings[asset] = binding
        }
        Log.i("PocketLink3DPhase2", "custom 3D cover applied; gameId=${spec.gameId}; path=$coverFilePath")
    }

    // Redraws the default cover only when its presentation key changed; returns whether it was redrawn.
    private fun uploadDefaultCover(
        texture: Texture,
        binding: DefaultCoverBinding,
        now: Long,
        animate: Boolean,
        shell: Int,
    ): Boolean {
        val presentation = CoverPresentationPolicy.resolve(
            false,
            coverFlowStore.visualState(binding.gameId),
            if (binding.decodeFailed) CoverDecodeStage.FAILED else CoverDecodeStage.NONE,
        )
        val frame = CoverPresentationPolicy.frame(presentation, now, animate)
        val moment = mimiGesture.moment(
            binding.gameId,
            now,
            animate && hasWindowFocus(),
            binding.gameId == presentationFrame.selectedGameId,
        )
        // The key covers language, presentation, frame, gesture moment and shell color. A change
        // in any of them triggers a re-upload.
        val key = "$coverLanguage:$presentation:$frame:$moment:$shell"
        if (binding.key == key) {
            return false
        }
        texture.setImage(
            engine,
            0,
            Texture.PixelBufferDescriptor(
                DefaultCoverArt.atlasPixels(presentation, frame, coverLanguage, moment, shell),
                Texture.Format.RGBA,
                Texture.Type.UBYTE,
            ),
        )
        binding.key = key
        return true
    }

    private fun updateDefaultCoverTextures(now: Long, animate: Boolean) {
        // Hidden views skip uploads entirely, and the bindings keep their old keys until the next
        // visible update.
        if (!isShown) {
            return
        }
        for (slot in slots) {
            val binding = defaultCoverBindings[slot.asset] ?: continue
            val texture = coverTextures[slot.asset] ?: continue
            val shell = slot.renderSpec.shellColor ?: DEFAULT_CARTRIDGE_SHELL_COLOR
            if (uploadDefaultCover(texture, binding, now, animate, shell)) {
                // Only slots whose cover was redrawn are re-rendered, and the composite is redone
                // once for all of them.
                dirtyRenderSlotIds.add(slot.renderSlotId)
                compositeDirty = true
            }
        }
    }

    private fun applyShellAppearance(asset: FilamentAsset, spec: CartridgeRenderSpec) {
        if (lowAppearance != null) {
            lowAppearance.apply(asset, spec.shellColor, spec.shellMaterial)
            return
        }
        shellAppearance.apply(
            asset,
            spec.shellColor,
            spec.shellMaterial,
            spec.modelAsset == "models/melravia-gba-cartridge-production.glb",
        )
    }

    private companion object {
        private val COVER_TEXTURE_PARAMETERS = arrayOf("baseColorMap", "baseColorTexture")
    }
}
