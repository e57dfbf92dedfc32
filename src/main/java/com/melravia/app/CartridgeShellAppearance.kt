/*
 * Switches the shell look of loaded glTF cartridge assets between custom Filament materials and
 * adjusted versions of the asset's own materials. Each asset gets a State, found by reference
 * identity. The State remembers the chosen CartridgeShellMaterial and colour, the custom instances
 * it made, and which primitives it rebound so they can be put back. Every apply first restores the
 * rebound primitives. It then either binds a custom MaterialInstance to the shell primitives or,
 * while that material is not built yet, edits the asset's own shell instances and requests the
 * material in the background. Custom materials are built once, shared by all States, and destroyed
 * by destroy after every State is released.
 */
package com.melravia.app

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.google.android.filament.Colors
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.gltfio.FilamentAsset
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * All materials and instances made here belong to engine. onChanged receives the asset after every
 * rebinding or parameter change. When plasticStudy is set, ORIGINAL_PLASTIC skips the grain shader
 * and falls through to the later branches of applyShellAppearance.
 */
class CartridgeShellAppearance(
    private val engine: Engine,
    private val diagnosticIsotropic: Boolean = false,
    private val plasticStudy: Boolean = false,
    private val onChanged: (FilamentAsset) -> Unit
) {
    /**
     * prepareAsync callbacks are posted here, so their flag resets and re-application run on the
     * main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the same strings that materialFor matches on. Only successfully created materials
     * are stored, so a material that is not ready is retried on the next lookup.
     */
    private val materials = mutableMapOf<String, Material>()
    /**
     * Shared by every grain instance through bind. It is destroyed last in destroy, after the
     * instances that sample it.
     */
    private val originalGrainTextures = OriginalGrainTextures(engine)
    // Unit-length key light direction for the grain shader.
    private val grainKeyDirection =
        floatArrayOf(0.55f, 0.65f, 0.70f).let { v ->
            val length = sqrt(1.215f)
            // sqrt(1.215) is the length of (0.55, 0.65, 0.70), since 0.3025 + 0.4225 + 0.49 =
            // 1.215. Dividing each part by it gives a vector of length 1.
            floatArrayOf(
                v[0] / length,
                v[1] / length,
                v[2] / length
            )
        }
    /**
     * Identity keys mean two distinct asset objects never share a State, even if they compare
     * equal.
     */
    private val states = IdentityHashMap<FilamentAsset, State>()
    /**
     * Returns the cached material or asks the matching createIfReady. A null result, from an
     * unknown key or a material not yet ready, is returned without caching, so callers fall back
     * and retry later.
     */
    private fun materialFor(key: String): Material? {
        materials[key]?.let { return it }
        val material = when (key) {
            "OriginalGrainMaterial" -> OriginalGrainMaterial.createIfReady(engine)
            "LaserFilmMaterial" -> LaserFilmMaterial.createIfReady(engine)
            "BrushedMetalMaterial" -> BrushedMetalMaterial.createIfReady(engine)
            "FrostedTransmission" -> FrostedTransmission.createIfReady(engine)
            "PixelArtCartridgeMaterial" -> PixelArtCartridgeMaterial.createIfReady(engine)
            "ColorShiftPaintMaterial" -> ColorShiftPaintMaterial.createIfReady(engine)
            else -> null
        } ?: return null
        materials[key] = material
        return material
    }

    /**
     * Creates the asset's State on first use and re-applies the look on every call. Callers may
     * call it repeatedly with new colours or materials.
     */
    fun apply(
        asset: FilamentAsset,
        color: Int?,
        material: CartridgeShellMaterial,
        neutral: Boolean = false
    ) {
        // neutral is captured only when the State is created. A later call with a different
        // neutral value does not change it.
        states.getOrPut(asset) { State(asset, neutral) }.apply(color, material)
    }

    /**
     * Returns false for an asset that has no State yet, and otherwise whatever the State reports.
     */
    fun setFoilSweep(asset: FilamentAsset, progress: Float): Boolean =
        states[asset]?.setFoilSweep(progress) ?: false

    /**
     * Same lookup as setFoilSweep: an asset never passed to apply gets false.
     */
    fun setPaintFlow(asset: FilamentAsset, phase: Float): Boolean =
        states[asset]?.setPaintFlow(phase) ?: false

    /**
     * Removing the State first means a second release of the same asset does nothing.
     */
    fun release(asset: FilamentAsset) = states.remove(asset)?.release() ?: Unit

    fun destroy() {
        // The keys are copied because release removes entries from states while the loop runs.
        states.keys.toList().forEach(::release)
        // Materials are destroyed only after every State has destroyed the instances made from
        // them.
        materials.values.forEach(engine::destroyMaterial)
        materials.clear()
        originalGrainTextures.destroy()
    }

    /**
     * Per-asset appearance. Each custom instance stays null until its material exists, and is then
     * kept and re-parameterised on later applies. Each PreparationRequested flag allows at most
     * one pending prepareAsync per material for this State.
     */
    private inner class State(private val asset: FilamentAsset, private val neutral: Boolean) {
        private var transmissionInstance: MaterialInstance? = null
        private var transmissionPreparationRequested = false
        private var brushedMetalInstance: MaterialInstance? = null
        private var brushedMetalPreparationRequested = false
        private var laserFilmInstance: MaterialInstance? = null
        private var laserFilmPreparationRequested = false
        private var colorShiftPaintInstance: MaterialInstance? = null
        private var colorShiftPaintPreparationRequested = false
        private var pixelArtInstance: MaterialInstance? = null
        private var pixelArtPreparationRequested = false
        private var originalGrainInstance: MaterialInstance? = null
        private var originalGrainPreparationRequested = false
        /**
         * Each entry holds an entity, a primitive index, and the material instance that primitive
         * had before being rebound. The list is the only record used to undo a rebinding.
         */
        private val originalShellBindings =
            mutableListOf<Triple<Int, Int, MaterialInstance>>()
        /**
         * These defaults hold only until the first apply, which always follows construction.
         */
        private var shellMaterial = CartridgeShellMaterial.ORIGINAL_PLASTIC
        private var shellColorOverride: Int? = null
        /**
         * Cleared by release. Posted prepare callbacks check it so they do not touch a released
         * asset.
         */
        private var alive = true
        /**
         * -1 is sent unchanged to the sweep shaders until setFoilSweep stores a real value.
         */
        private var foilSweepProgress = -1f
        private var paintFlowPhase = 0f

        /**
         * Rejects anything other than a finite, non-negative phase that differs from the stored
         * one, and rejects every call while another material is chosen. For example, after 0.5 is
         * stored, another 0.5 returns false.
         */
        fun setPaintFlow(phase: Float): Boolean {
            if (!alive || shellMaterial != CartridgeShellMaterial.COLOR_SHIFT_PAINT
                || !phase.isFinite() || phase < 0f || paintFlowPhase == phase
            ) return false
            // Stored before the instance check, so a phase sent while the paint material is still
            // loading is applied when applyShellAppearance later sets flowPhase.
            paintFlowPhase = phase
            val instance = colorShiftPaintInstance ?: return false
            instance.setParameter("flowPhase", phase)
            return true
        }

        /**
         * Applies to whichever sweep-capable instance matches the current material. Original
         * plastic and pixel art have no sweepProgress parameter here.
         */
        fun setFoilSweep(progress: Float): Boolean {
            // The value is stored even when no instance uses it. An instance created later reads
            // it in applyShellAppearance.
            if (foilSweepProgress == progress) return false
            foilSweepProgress = progress
            val instance = when (shellMaterial) {
                CartridgeShellMaterial.BRUSHED_METAL -> brushedMetalInstance
                CartridgeShellMaterial.LASER_FILM -> laserFilmInstance
                CartridgeShellMaterial.COLOR_SHIFT_PAINT -> colorShiftPaintInstance
                CartridgeShellMaterial.FROSTED_RESIN -> transmissionInstance
                else -> null
            }
            instance?.setParameter("sweepProgress", foilSweepProgress)
            // True only when a live instance took the value, so callers can tell whether the sweep
            // is visible.
            return instance != null
        }

        fun apply(color: Int?, material: CartridgeShellMaterial) {
            // A null colour is replaced by DEFAULT_CARTRIDGE_SHELL_COLOR, so later steps work from
            // a concrete colour.
            shellColorOverride = color ?: DEFAULT_CARTRIDGE_SHELL_COLOR
            shellMaterial = material
            applyShellAppearance()
        }

        /**
         * alive is cleared first so callbacks already posted stop. Original bindings are restored
         * before destroying instances, so no primitive still points at a destroyed instance.
         */
        fun release() {
            alive = false
            restoreOriginalShellBindings()
            val engine = this@CartridgeShellAppearance.engine
            listOfNotNull(
                transmissionInstance,
                brushedMetalInstance,
                laserFilmInstance,
                colorShiftPaintInstance,
                pixelArtInstance,
                originalGrainInstance
            ).forEach(engine::destroyMaterialInstance)
        }

        /**
         * Called after every change that affects the rendered result, including fallback parameter
         * edits.
         */
        private fun requestAppearanceFrames() {
            onChanged(asset)
        }

        /**
         * Branches are tried in a fixed order: grain plastic, colour-shift paint, transmission,
         * metallic above 0.9, laser film, pixel art, and finally the edited glTF materials. The
         * first branch that applies returns. A branch whose custom material is missing uses the
         * fallback for now.
         */
        private fun applyShellAppearance() {
            if (!alive) return
            // pigment may be null. In that case each branch tints with parameters.baseColorSrgb
            // instead.
            val pigment = cartridgePigmentForMaterial(shellColorOverride, shellMaterial)
            // Parameters come from the paint, grain or foil set depending on the chosen material.
            // Every branch below reads from this one object.
            val parameters = if (shellMaterial == CartridgeShellMaterial.COLOR_SHIFT_PAINT) {
                colorShiftPaintParameters(shellColorOverride)
            } else if (shellMaterial == CartridgeShellMaterial.ORIGINAL_PLASTIC) {
                OriginalGrainParameters.forColor(shellMaterial, shellColorOverride)
            } else {
                collectorFoilParameters(shellMaterial, shellColorOverride)
            }
            // Restoring first makes every rebinding start from the glTF originals. Without it, the
            // "original" recorded below would be the previously bound custom instance.
            restoreOriginalShellBindings()
            // Grain plastic is handled here only when plasticStudy is off. Otherwise
            // ORIGINAL_PLASTIC continues to the later branches with its grain parameters.
            if (shellMaterial == CartridgeShellMaterial.ORIGINAL_PLASTIC && !plasticStudy) {
                var instance = originalGrainInstance
                if (instance == null) {
                    // Built once per State. Texture binding and the fixed grain scale, strength
                    // and light direction are set only at creation; tint is updated on every
                    // apply.
                    instance =
                        materialFor("OriginalGrainMaterial")
                            ?.createInstance()
                            ?.also {
                                originalGrainTextures.bind(it)
                                it.setParameter("grainScale", 1.100f)
                                it.setParameter("grainStrength", 1.500f)
                                it.setParameter(
                                    "keyDirection",
                                    grainKeyDirection[0],
                                    grainKeyDirection[1],
                                    grainKeyDirection[2]
                                )
                                originalGrainInstance = it
                            }
                }
                if (instance != null) {
                    // Channels are divided by 255 and linearised. For example, a red of 128 gives
                    // 0.502, which becomes about 0.216 linear.
                    val tint = pigment ?: parameters.baseColorSrgb
                    instance.setParameter(
                        "tint",
                        srgbChannelToLinear(Color.red(tint) / 255f),
                        srgbChannelToLinear(Color.green(tint) / 255f),
                        srgbChannelToLinear(Color.blue(tint) / 255f)
                    )
                    // Walks every primitive of every renderable entity and swaps only primitives
                    // whose current material instance has a shell name.
                    for (entity in asset.entities) {
                        val renderableInstance =
                            engine.renderableManager.getInstance(entity)
                        // 0 means the entity has no renderable component, so it has no primitives
                        // to rebind.
                        if (renderableInstance == 0) continue
                        for (primitive in 0 until
                            engine.renderableManager.getPrimitiveCount(renderableInstance)
                        ) {
                            val original =
                                engine.renderableManager.getMaterialInstanceAt(
                                    renderableInstance,
                                    primitive
                                )
                            // Only matching primitives are recorded, so restore touches exactly
                            // the slots changed here.
                            if (isShellMaterial(original.name)) {
                                originalShellBindings +=
                                    Triple(entity, primitive, original)
                                engine.renderableManager.setMaterialInstanceAt(
                                    renderableInstance,
                                    primitive,
                                    instance
                                )
                            }
                        }
                    }
                    requestAppearanceFrames()
                } else {
                    // Until the grain material is ready, the asset's own shell materials are tuned
                    // so the shell still shows the colour.
                    applyPreparedAssetFallback(asset, pigment, parameters)
                    if (!originalGrainPreparationRequested) {
                        originalGrainPreparationRequested = true
                        OriginalGrainMaterial.prepareAsync {
                            handler.post {
                                // The flag is reset before the checks, so a later apply can
                                // request preparation again if this one is ignored.
                                originalGrainPreparationRequested = false
                                // Re-applies only if the asset is still alive and still set to
                                // original plastic. A switch made meanwhile has already been
                                // applied.
                                if (alive && shellMaterial == CartridgeShellMaterial.ORIGINAL_PLASTIC) {
                                    applyShellAppearance()
                                }
                            }
                        }
                    }
                }
                return
            }
            // The paint branch is checked before transmission and metallic, so paint never takes
            // those paths even if its parameters would match them.
            if (shellMaterial == CartridgeShellMaterial.COLOR_SHIFT_PAINT) {
                val instance = colorShiftPaintInstanceOrPrepare()
                if (instance == null) {
                    applyPreparedAssetFallback(asset, pigment, parameters)
                    return
                }
                val baseTint = pigment ?: parameters.baseColorSrgb
                val shiftTint = colorShiftPaintEdgePigment(shellColorOverride)
                // f, g and b extract one channel of a packed colour and convert it from sRGB to
                // linear light.
                val f = { c: Int -> srgbChannelToLinear(Color.red(c) / 255f) }
                val g = { c: Int -> srgbChannelToLinear(Color.green(c) / 255f) }
                val b = { c: Int -> srgbChannelToLinear(Color.blue(c) / 255f) }
                instance.setParameter("tint", f(baseTint), g(baseTint), b(baseTint))
                instance.setParameter(
                    "shiftTint",
                    f(shiftTint),
                    g(shiftTint),
                    b(shiftTint)
                )
                instance.setParameter("metallic", parameters.metallic)
                // The accent colours and triadMode come from the colour override. Every accent is
                // linearised the same way as the tints.
                val triad = colorShiftPaintAccents(shellColorOverride)
                listOf(
                    "nearTint" to triad.near,
                    "contrastTint" to triad.contrast
                ).forEach { (name, color) ->
                    instance.setParameter(
                        name,
                        f(color),
                        g(color),
                        b(color)
                    )
                }
                instance.setParameter("triadMode", triad.mode)
                instance.setParameter("roughness", parameters.roughness)
                instance.setParameter("coat", parameters.clearcoat)
                instance.setParameter("coatRoughness", parameters.clearcoatRoughness)
                instance.setParameter(
                    "lacquerFinish",
                    colorShiftPaintFinishMode(shellColorOverride)
                )
                // The stored sweep and flow values are re-sent, so values set before this instance
                // existed still take effect.
                instance.setParameter("sweepProgress", foilSweepProgress)
                instance.setParameter("flowPhase", paintFlowPhase)
                for (entity in asset.entities) {
                    val renderableInstance = engine.renderableManager.getInstance(entity)
                    if (renderableInstance == 0) continue
                    for (primitive in 0 until
                        engine.renderableManager.getPrimitiveCount(renderableInstance)
                    ) {
                        val original = engine.renderableManager.getMaterialInstanceAt(
                            renderableInstance,
                            primitive
                        )
                        if (isShellMaterial(original.name)) {
                            originalShellBindings += Triple(entity, primitive, original)
                            engine.renderableManager.setMaterialInstanceAt(
                                renderableInstance,
                                primitive,
                                instance
                            )
                        }
                    }
                }
                requestAppearanceFrames()
                return
            }
            // The fallback runs before the transmission instance is fetched, so the asset's own
            // materials are always adjusted for transmission as well.
            if (parameters.transmissionEnabled) {
                applyPreparedAssetFallback(asset, pigment, parameters)
                val instance = transmissionInstanceOrPrepare()
                if (instance == null) {
                    applyPreparedAssetFallback(asset, pigment, parameters)
                    return
                }
                val tint = pigment ?: parameters.baseColorSrgb
                instance.setParameter(
                    "tint",
                    srgbChannelToLinear(Color.red(tint) / 255f),
                    srgbChannelToLinear(Color.green(tint) / 255f),
                    srgbChannelToLinear(Color.blue(tint) / 255f)
                )
                instance.setParameter(
                    "blur",
                    parameters.frostingBlur.coerceIn(0f, 1f)
                )
                instance.setParameter("sweepProgress", foilSweepProgress)
                // Transmission is the inverse of alpha. For example, an alpha of 0.3 gives 0.7.
                instance.setParameter("transmission", 1f - parameters.alpha)
                instance.setParameter("surfaceRoughness", parameters.roughness)
                // Maps clearcoat 0..1 onto 0.15..1, so the frosted shell always keeps some coat.
                instance.setParameter("coat", 0.15f + parameters.clearcoat * 0.85f)
                instance.setParameter("coatRoughness", parameters.clearcoatRoughness)
                instance.setParameter("reflectance", parameters.reflectance)
                instance.setParameter("normalStrength", parameters.normalStrength)
                instance.setParameter("normalDensity", parameters.normalDensity)
                for (entity in asset.entities) {
                    val renderableInstance = engine.renderableManager.getInstance(entity)
                    if (renderableInstance == 0) continue
                    for (primitive in 0 until engine.renderableManager.getPrimitiveCount(renderableInstance)) {
                        val original =
                            engine.renderableManager.getMaterialInstanceAt(renderableInstance, primitive)
                        // Only the two front names are matched here. Primitives named
                        // CartroughRear or cARTsmoothRear keep their glTF material, already
                        // adjusted by the fallback above.
                        if (original.name == "Cartrough" || original.name == "cARTsmooth") {
                            originalShellBindings += Triple(entity, primitive, original)
                            engine.renderableManager.setMaterialInstanceAt(
                                renderableInstance,
                                primitive,
                                instance
                            )
                        }
                    }
                }
                requestAppearanceFrames()
                return
            }
            // The same 0.9 threshold is used by the brushed-metal prepare callback and by the
            // fallback's density and brush angle choices.
            if (parameters.metallic > 0.9f) {
                val instance = brushedMetalInstanceOrPrepare()
                if (instance == null) {
                    applyPreparedAssetFallback(asset, pigment, parameters)
                    return
                }
                // The tint falls back to parameters.baseColorSrgb channel by channel, just as the
                // other branches do with a single tint value.
                instance.setParameter(
                    "tint",
                    srgbChannelToLinear(Color.red(pigment ?: parameters.baseColorSrgb) / 255f),
                    srgbChannelToLinear(Color.green(pigment ?: parameters.baseColorSrgb) / 255f),
                    srgbChannelToLinear(Color.blue(pigment ?: parameters.baseColorSrgb) / 255f)
                )
                instance.setParameter("brightness", parameters.metalBrightness)
                instance.setParameter("sweepProgress", foilSweepProgress)
                instance.setParameter(
                    "imprintStrength",
                    foilImprintStrength(shellMaterial, shellColorOverride)
                )
                instance.setParameter(
                    "reliefStrength",
                    foilReliefStrength(shellMaterial, shellColorOverride)
                )
                instance.setParameter("metallic", parameters.metallic)
                instance.setParameter("roughness", parameters.roughness)
                instance.setParameter("reflectance", parameters.reflectance)
                instance.setParameter("anisotropy", parameters.brushAnisotropy)
                instance.setParameter("direction", parameters.brushDirection)
                instance.setParameter("density", parameters.brushDensity)
                instance.setParameter("brushStrength", parameters.brushStrength)
                instance.setParameter("coat", parameters.clearcoat)
                instance.setParameter("coatRoughness", parameters.clearcoatRoughness)
                for (entity in asset.entities) {
                    val renderableInstance = engine.renderableManager.getInstance(entity)
                    if (renderableInstance == 0) continue
                    for (primitive in 0 until engine.renderableManager.getPrimitiveCount(renderableInstance)) {
                        val original =
                            engine.renderableManager.getMaterialInstanceAt(renderableInstance, primitive)
                        if (isShellMaterial(original.name)) {
                            originalShellBindings += Triple(entity, primitive, original)
                            engine.renderableManager.setMaterialInstanceAt(
                                renderableInstance,
                                primitive,
                                instance
                            )
                        }
                    }
                }
                requestAppearanceFrames()
                return
            }
            // Laser film is reached only if the colour-shift, transmission and metallic checks
            // above did not match.
            if (shellMaterial == CartridgeShellMaterial.LASER_FILM) {
                val instance = laserFilmInstanceOrPrepare()
                if (instance == null) {
                    applyPreparedAssetFallback(asset, pigment, parameters)
                    return
                }
                val tint = pigment ?: parameters.baseColorSrgb
                instance.setParameter(
                    "tint",
                    srgbChannelToLinear(Color.red(tint) / 255f),
                    srgbChannelToLinear(Color.green(tint) / 255f),
                    srgbChannelToLinear(Color.blue(tint) / 255f)
                )
                instance.setParameter("laserStrength", parameters.laserStrength)
                instance.setParameter("sweepProgress", foilSweepProgress)
                instance.setParameter("metallic", parameters.metallic)
                instance.setParameter("coat", parameters.clearcoat)
                instance.setParameter("laserSoftness", parameters.laserSoftness)
                instance.setParameter("laserPhase", parameters.laserPhase)
                instance.setParameter("laserChroma", parameters.laserChroma)
                instance.setParameter("laserDensity", parameters.laserDensity)
                instance.setParameter("laserDirection", parameters.laserDirection)
                for (entity in asset.entities) {
                    val renderableInstance = engine.renderableManager.getInstance(entity)
                    if (renderableInstance == 0) continue
                    for (primitive in 0 until engine.renderableManager.getPrimitiveCount(renderableInstance)) {
                        val original =
                            engine.renderableManager.getMaterialInstanceAt(renderableInstance, primitive)
                        if (isShellMaterial(original.name)) {
                            originalShellBindings += Triple(entity, primitive, original)
                            engine.renderableManager.setMaterialInstanceAt(
                                renderableInstance,
                                primitive,
                                instance
                            )
                        }
                    }
                }
                requestAppearanceFrames()
                return
            }
            if (shellMaterial == CartridgeShellMaterial.PIXEL_ART) {
                val instance = pixelArtInstanceOrPrepare()
                if (instance == null) {
                    applyPreparedAssetFallback(asset, pigment, parameters)
                    return
                }
                val tint = pigment ?: parameters.baseColorSrgb
                instance.setParameter(
                    "tint",
                    srgbChannelToLinear(Color.red(tint) / 255f),
                    srgbChannelToLinear(Color.green(tint) / 255f),
                    srgbChannelToLinear(Color.blue(tint) / 255f)
                )
                // Fixed pixel size. Only the tint varies with colour.
                instance.setParameter("pixelSize", 0.085f)
                for (entity in asset.entities) {
                    val renderableInstance = engine.renderableManager.getInstance(entity)
                    if (renderableInstance == 0) continue
                    for (primitive in
                        0 until engine.renderableManager.getPrimitiveCount(renderableInstance)
                    ) {
                        val original =
                            engine.renderableManager.getMaterialInstanceAt(
                                renderableInstance,
                                primitive
                            )
                        if (isShellMaterial(original.name)) {
                            originalShellBindings += Triple(entity, primitive, original)
                            engine.renderableManager.setMaterialInstanceAt(
                                renderableInstance,
                                primitive,
                                instance
                            )
                        }
                    }
                }
                requestAppearanceFrames()
                return
            }
            // No custom shader matches these parameters, so the asset's own materials carry the
            // look.
            applyPreparedAssetFallback(asset, pigment, parameters)
        }

        /**
         * Edits the asset's own shell material instances in place. These stay bound whenever no
         * custom instance replaces them, and stay bound under rear primitives for frosted resin.
         * Every value is set only if the glTF material declares that parameter.
         */
        private fun applyPreparedAssetFallback(
            asset: FilamentAsset,
            pigment: Int?,
            parameters: CartridgeMaterialParameters
        ) {
            val baseColor = parameters.baseColorSrgb
            // Default shell channel (52/255) used when neither a tint nor a base colour is set.
            val defaultLight = 0.20392157f
            val neutralLinear = srgbChannelToLinear(defaultLight)
            // scatter is the frosting amount for transmissive looks and 0 otherwise. With scatter
            // 0, lift is 0 and the adjustments below leave the parameters unchanged.
            val scatter = if (parameters.transmissionEnabled) {
                parameters.frostingBlur
            } else {
                0f
            }
            // Lightens each channel toward white. For example, with scatter 0.5, lift is 0.04, so
            // a light value of 0.2 becomes 0.2 + 0.8 × 0.04 = 0.232.
            val lift = 0.08f * scatter
            // The light value comes from the pigment channel if present. Otherwise it comes from
            // the base colour, unless the base colour is 0, in which case defaultLight is used.
            fun channel(renderer: Int?, existing: Int): Float {
                val light = renderer?.let { it / 255f }
                    ?: if (baseColor != 0) existing / 255f else defaultLight
                val lifted = light + (1f - light) * lift
                // For direct runtime tint on a non-neutral asset, the linear value is divided by
                // the default shell's linear value (about 0.034). With no pigment, a zero base
                // colour, and no lift or white scatter, this gives exactly 1.0.
                return if (!neutral && parameters.baseColorHandling == BaseColorHandling.DIRECT_RUNTIME_TINT) {
                    val compensatedLight =
                        lifted + (1f - lifted) * parameters.diagnosticWhiteScatter
                    srgbChannelToLinear(compensatedLight) / neutralLinear
                } else {
                    srgbChannelToLinear(lifted)
                }
            }
            val r = channel(pigment?.let(Color::red), Color.red(baseColor))
            val g = channel(pigment?.let(Color::green), Color.green(baseColor))
            val b = channel(pigment?.let(Color::blue), Color.blue(baseColor))
            // Frosting raises roughness and sets a floor of 0.02. For example, roughness 0.2 with
            // scatter 0.5 gives 0.07 + 0.325 = 0.395.
            val preparedRoughness = if (parameters.transmissionEnabled) {
                (parameters.roughness * 0.35f + scatter * 0.65f).coerceIn(0.02f, 1f)
            } else {
                parameters.roughness
            }
            val preparedNormal = parameters.normalStrength * (1f + scatter * 0.38f)
            // Metallic looks use the brush density; others stretch the normal density by up to
            // 2.65 times at full scatter.
            val preparedDensity = if (parameters.metallic > 0.9f) {
                parameters.brushDensity
            } else {
                parameters.normalDensity * (1f + scatter * 1.65f)
            }
            val preparedReflectance = parameters.reflectance * (1f - scatter * 0.18f)
            val preparedCoat = parameters.clearcoat * (1f - scatter * 0.72f)
            val preparedCoatRoughness =
                (parameters.clearcoatRoughness + (1f - parameters.clearcoatRoughness) * scatter * 0.82f)
                    .coerceIn(0f, 1f)
            // Transmissive shells get 0.68 to 1.0. For example, an alpha of 0.5 gives 0.68 + 0.17
            // = 0.85. Alpha is then forced to 1, so the transmission factor rather than alpha
            // controls see-through.
            val preparedTransmission = if (parameters.transmissionEnabled) {
                (0.68f + (1f - parameters.alpha) * 0.34f).coerceIn(0f, 1f)
            } else {
                0f
            }
            val preparedAlpha = if (parameters.transmissionEnabled) 1f else parameters.alpha
            // These are all material instances of the asset. The name check below narrows them to
            // the four shell names.
            val materials = asset.instance.materialInstances
            for (material in materials) {
                val name = material.name
                val descriptor = material.material
                if (!isShellMaterial(name)) continue
                if (descriptor.hasParameter("baseColorFactor")) {
                    material.setParameter("baseColorFactor", Colors.RgbaType.LINEAR, r, g, b, preparedAlpha)
                }
                if (descriptor.hasParameter("metallicFactor")) {
                    material.setParameter("metallicFactor", parameters.metallic)
                }
                if (descriptor.hasParameter("roughnessFactor")) {
                    material.setParameter("roughnessFactor", preparedRoughness)
                }
                if (descriptor.hasParameter("transmissionFactor")) {
                    material.setParameter("transmissionFactor", preparedTransmission)
                }
                if (descriptor.hasParameter("normalScale")) {
                    material.setParameter("normalScale", preparedNormal)
                }
                // Scales the normal-map UVs by preparedDensity and rotates them by brushDirection
                // × π for metallic looks. For example, a brushDirection of 0.5 turns the UVs by 90
                // degrees.
                if (descriptor.hasParameter("normalUvMatrix")) {
                    val angle = if (parameters.metallic > 0.9f) {
                        parameters.brushDirection * PI.toFloat()
                    } else {
                        0f
                    }
                    val cosine = cos(angle)
                    val sine = sin(angle)
                    material.setParameter(
                        "normalUvMatrix",
                        MaterialInstance.FloatElement.MAT3,
                        floatArrayOf(
                            preparedDensity * cosine, preparedDensity * sine, 0f,
                            -preparedDensity * sine, preparedDensity * cosine, 0f,
                            0f, 0f, 1f
                        ),
                        0,
                        1
                    )
                }
                if (descriptor.hasParameter("reflectance")) {
                    material.setParameter("reflectance", preparedReflectance)
                }
                if (descriptor.hasParameter("clearCoatFactor")) {
                    material.setParameter("clearCoatFactor", preparedCoat)
                }
                if (descriptor.hasParameter("clearCoatRoughnessFactor")) {
                    material.setParameter("clearCoatRoughnessFactor", preparedCoatRoughness)
                }
                // Depth is written only for rear-named shell parts, or for every shell part when
                // the render mode is opaque.
                material.setDepthWrite(
                    name.endsWith("Rear") || parameters.renderMode == MaterialRenderMode.OPAQUE
                )
                material.setDoubleSided(true)
            }
            requestAppearanceFrames()
        }

        /**
         * Standard sRGB decoding with the 0.04045 linear segment. For example, 0.04 gives about
         * 0.0031, and 0.5 gives about 0.214.
         */
        private fun srgbChannelToLinear(value: Float): Float =
            if (value <= 0.04045f) value / 12.92f else ((value + 0.055f) / 1.055f).pow(2.4f)

        /**
         * Returns the kept instance, or creates one from a ready material. Otherwise it starts one
         * background preparation and returns null, so the caller uses the fallback.
         */
        private fun transmissionInstanceOrPrepare(): MaterialInstance? {
            transmissionInstance?.let { return it }
            materialFor("FrostedTransmission")?.also {
                transmissionInstance = it.createInstance()
                return transmissionInstance
            }
            if (!transmissionPreparationRequested) {
                transmissionPreparationRequested = true
                FrostedTransmission.prepareAsync {
                    handler.post {
                        // A released State keeps its flag set, so it will never request
                        // preparation again.
                        if (!alive) return@post
                        transmissionPreparationRequested = false
                        // Re-applies only if the current material's own parameters still enable
                        // transmission.
                        if (shellMaterial.parameters.transmissionEnabled) applyShellAppearance()
                    }
                }
            }
            return null
        }

        /**
         * Same pattern as transmissionInstanceOrPrepare. After preparation it re-applies only
         * while the current material is metallic above 0.9.
         */
        private fun brushedMetalInstanceOrPrepare(): MaterialInstance? {
            brushedMetalInstance?.let { return it }
            materialFor("BrushedMetalMaterial")?.also {
                brushedMetalInstance = it.createInstance()
                return brushedMetalInstance
            }
            if (!brushedMetalPreparationRequested) {
                brushedMetalPreparationRequested = true
                BrushedMetalMaterial.prepareAsync {
                    handler.post {
                        if (!alive) return@post
                        brushedMetalPreparationRequested = false
                        if (shellMaterial.parameters.metallic > 0.9f) applyShellAppearance()
                    }
                }
            }
            return null
        }

        /**
         * Same pattern. After preparation it re-applies only while laser film is still chosen.
         */
        private fun laserFilmInstanceOrPrepare(): MaterialInstance? {
            laserFilmInstance?.let { return it }
            materialFor("LaserFilmMaterial")?.also {
                laserFilmInstance = it.createInstance()
                return laserFilmInstance
            }
            if (!laserFilmPreparationRequested) {
                laserFilmPreparationRequested = true
                LaserFilmMaterial.prepareAsync {
                    handler.post {
                        if (!alive) return@post
                        laserFilmPreparationRequested = false
                        if (shellMaterial == CartridgeShellMaterial.LASER_FILM) {
                            applyShellAppearance()
                        }
                    }
                }
            }
            return null
        }

        /**
         * Same pattern. After preparation it re-applies only while colour-shift paint is still
         * chosen.
         */
        private fun colorShiftPaintInstanceOrPrepare(): MaterialInstance? {
            colorShiftPaintInstance?.let { return it }
            materialFor("ColorShiftPaintMaterial")?.also {
                colorShiftPaintInstance = it.createInstance()
                return colorShiftPaintInstance
            }
            if (!colorShiftPaintPreparationRequested) {
                colorShiftPaintPreparationRequested = true
                ColorShiftPaintMaterial.prepareAsync {
                    handler.post {
                        if (!alive) return@post
                        colorShiftPaintPreparationRequested = false
                        if (shellMaterial == CartridgeShellMaterial.COLOR_SHIFT_PAINT) {
                            applyShellAppearance()
                        }
                    }
                }
            }
            return null
        }

        /**
         * Same pattern. After preparation it re-applies only while pixel art is still chosen.
         */
        private fun pixelArtInstanceOrPrepare(): MaterialInstance? {
            pixelArtInstance?.let { return it }
            materialFor("PixelArtCartridgeMaterial")?.also {
                pixelArtInstance = it.createInstance()
                return pixelArtInstance
            }
            if (!pixelArtPreparationRequested) {
                pixelArtPreparationRequested = true
                PixelArtCartridgeMaterial.prepareAsync {
                    handler.post {
                        if (!alive) return@post
                        pixelArtPreparationRequested = false
                        if (shellMaterial == CartridgeShellMaterial.PIXEL_ART) {
                            applyShellAppearance()
                        }
                    }
                }
            }
            return null
        }
        /**
         * Puts every recorded primitive back on its original instance and empties the list, so
         * calling it again does nothing. Entities that lost their renderable are skipped.
         */
        private fun restoreOriginalShellBindings() {
            if (originalShellBindings.isEmpty()) return
            for ((entity, primitive, material) in originalShellBindings) {
                val renderableInstance = engine.renderableManager.getInstance(entity)
                if (renderableInstance != 0) {
                    engine.renderableManager.setMaterialInstanceAt(
                        renderableInstance,
                        primitive,
                        material
                    )
                }
            }
            originalShellBindings.clear()
        }

        /**
         * The four glTF material names treated as the cartridge shell, front and rear.
         */
        private fun isShellMaterial(name: String?) =
            name in setOf("Cartrough", "CartroughRear", "cARTsmooth", "cARTsmoothRear")
    }
}
