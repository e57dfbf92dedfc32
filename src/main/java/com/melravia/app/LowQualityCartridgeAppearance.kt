/*
 * Swaps every material instance of a loaded cartridge asset for one built from a small set of
 * Filament materials, and keeps a per-asset record of what was swapped so it can be updated later
 * or undone. apply builds that record on its first call for an asset; later calls only rebuild or
 * retint the shell primitives. setPaintFlow, setFoilSweep and bindCover push parameters only to
 * the instances held in that record, so they do nothing until apply has run. release restores the
 * original instances. destroy releases every asset and then frees the materials and the shared
 * grain texture, so it must come last.
 */
package com.melravia.app

import android.content.res.AssetManager
import android.graphics.Color
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.gltfio.FilamentAsset
import java.nio.ByteBuffer
import java.util.IdentityHashMap

internal class LowQualityCartridgeAppearance(
    private val engine: Engine,
    private val assets: AssetManager,
) {
    /**
     * Loaded eagerly and used for primitives that are neither shell nor label, and for shells
     * whose appearance is neither pixel art nor frosted resin.
     */
    private val material = load(assets, LowCartridgeStyle.UNIFORM.shader)
    private val labelMaterial = load(assets, "low-cartridge-label")
    /**
     * Loaded on the first apply that needs it, then cached until destroy.
     */
    private var pixelMaterial: Material? = null
    private var resinMaterial: Material? = null
    /**
     * Built by the first bindGrain call and then shared by every instance that binds grain.
     */
    private var grainTexture: Texture? = null
    private val grainSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.REPEAT,
    )
    /**
     * Keyed by object identity, so two distinct asset objects never share a state even if they
     * compare equal.
     */
    private val states = IdentityHashMap<FilamentAsset, State>()

    /**
     * Reads the whole asset file into a heap buffer and builds the material from it. The stream is
     * closed by use even if the build throws.
     */
    private fun load(assets: AssetManager, name: String): Material =
        assets.open("materials/$name.filamat").use { input ->
            val payload = ByteBuffer.wrap(input.readBytes())
            Material.Builder().payload(payload, payload.remaining()).build(engine)
        }

    private fun bindGrain(instance: MaterialInstance) {
        val texture = grainTexture ?: assets.open("materials/original-grain-surface.rgba").use { input ->
            val header = input.readBytes()
            // A 20-byte header followed by 512x512 RGBA pixels.
            check(header.size == 512 * 512 * 4 + 20)
            // Ten levels is the full mip chain for 512: nine halvings take it down to 1x1.
            Texture.Builder()
                .width(512)
                .height(512)
                .levels(10)
                .usage(536)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.RGBA8)
                .build(engine)
                .also { texture ->
                    try {
                        // Copies only the pixel bytes into a direct buffer, skipping the 20-byte
                        // header.
                        val pixels = ByteBuffer.allocateDirect(512 * 512 * 4)
                        pixels.put(header, 20, 512 * 512 * 4)
                        // Resets the position to 0 with the limit at the bytes written, so the
                        // descriptor uploads the whole image.
                        pixels.flip()
                        @Suppress("DEPRECATION")
                        texture.setImage(
                            engine,
                            0,
                            Texture.PixelBufferDescriptor(
                                pixels,
                                Texture.Format.RGBA,
                                Texture.Type.UBYTE,
                            ),
                        )
                        // Level 0 is the only level uploaded; the other nine are derived from it
                        // here.
                        texture.generateMipmaps(engine)
                    } catch (error: Throwable) {
                        // On any failure the half-built texture is destroyed and grainTexture
                        // stays null, so the next call loads it again.
                        engine.destroyTexture(texture)
                        throw error
                    }
                }
        }
        grainTexture = texture
        instance.setParameter("grainMap", texture, grainSampler)
    }

    fun apply(asset: FilamentAsset, color: Int?, appearance: CartridgeShellMaterial) {
        val renderables = engine.renderableManager
        // An explicit color wins, then the default shell color. If no pigment is derived, the
        // appearance's own sRGB base color is used.
        val pigment = cartridgePigmentForMaterial(
            color ?: DEFAULT_CARTRIDGE_SHELL_COLOR,
            appearance,
        ) ?: appearance.parameters.baseColorSrgb
        val pixelArt = appearance == CartridgeShellMaterial.PIXEL_ART
        val shellMaterial = when {
            pixelArt -> pixelMaterial ?: load(assets, "pixel-art-cartridge").also {
                pixelMaterial = it
            }
            appearance == CartridgeShellMaterial.FROSTED_RESIN -> resinMaterial ?: load(
                assets,
                "low-cartridge-resin",
            ).also { resinMaterial = it }
            else -> material
        }
        // For an asset seen before, only shell bindings change. Flow and sweep are reset to -1 so
        // the next setPaintFlow or setFoilSweep call is not skipped as a repeat.
        states[asset]?.let { state ->
            state.finish = LowCartridgeStyle.finish(appearance)
            state.flow = -1f
            state.sweep = -1f
            state.bindings.filter { it.shell }.forEach { binding ->
                if (binding.replacement.material.name != shellMaterial.name) {
                    val old = binding.replacement
                    binding.replacement = shellMaterial.createInstance().also {
                        it.isDoubleSided = binding.original.isDoubleSided
                        it.cullingMode = binding.original.cullingMode
                    }
                    renderables.setMaterialInstanceAt(
                        renderables.getInstance(binding.entity),
                        binding.primitive,
                        binding.replacement,
                    )
                    // The old instance is destroyed only after the renderable points at its
                    // replacement.
                    engine.destroyMaterialInstance(old)
                }
                configureShell(pigment, pixelArt, appearance, color, binding.replacement)
            }
            return
        }
        val bindings = mutableListOf<Binding>()
        asset.entities.forEach { entity ->
            val renderable = renderables.getInstance(entity)
            // An instance of 0 means the entity has no renderable component, so it has no
            // primitives to swap.
            if (renderable == 0) return@forEach
            repeat(renderables.getPrimitiveCount(renderable)) { primitive ->
                val original = renderables.getMaterialInstanceAt(renderable, primitive)
                val name = original.name
                // Shell names must match exactly, while the label name is compared ignoring case.
                val shell = name in setOf("Cartrough", "CartroughRear",
                    "cARTsmooth", "cARTsmoothRear")
                val label = name.equals("gblabel", ignoreCase = true)
                val component = when {
                    shell -> pigment
                    label -> Color.WHITE
                    name == "Motherboard" -> Color.rgb(149, 111, 60)
                    name == "triscrew" -> Color.rgb(89, 97, 101)
                    else -> Color.rgb(144, 149, 146)
                }
                val parent = when {
                    label -> labelMaterial
                    shell -> shellMaterial
                    else -> material
                }
                val replacement = parent.createInstance().also {
                    it.isDoubleSided = original.isDoubleSided
                    it.cullingMode = original.cullingMode
                }
                if (shell) {
                    configureShell(pigment, pixelArt, appearance, color, replacement)
                } else if (!label) {
                    replacement.setParameter(
                        "tint",
                        linear(Color.red(component)),
                        linear(Color.green(component)),
                        linear(Color.blue(component)),
                    )
                    // Non-shell parts get a fixed finish, a neutral flow offset and black accent
                    // tints, so only their tint differs.
                    replacement.setParameter("sweepProgress", -1f)
                    replacement.setParameter("finish", 5f)
                    replacement.setParameter("flowOffset", 0f, 1f)
                    replacement.setParameter("nearTint", 0f, 0f, 0f)
                    replacement.setParameter("contrastTint", 0f, 0f, 0f)
                    bindGrain(replacement)
                }
                renderables.setMaterialInstanceAt(renderable, primitive, replacement)
                bindings += Binding(entity, primitive, original, replacement, shell, label)
            }
        }
        // The finish stored here is the one setPaintFlow checks before doing any work.
        states[asset] = State(bindings, finish = LowCartridgeStyle.finish(appearance))
    }

    /**
     * Converts an sRGB byte to linear light. For example, 10 gives 0.0392, which is at most
     * 0.04045, so the result is 0.0392 / 12.92 ≈ 0.0030. 128 gives 0.502, and ((0.502 + 0.055) /
     * 1.055)^2.4 ≈ 0.216.
     */
    private fun linear(component: Int): Float {
        val value = component / 255f
        return if (value <= 0.04045f) value / 12.92f
        else Math.pow(((value + 0.055f) / 1.055f).toDouble(), 2.4f.toDouble()).toFloat()
    }

    private fun configureShell(
        pigment: Int,
        pixelArt: Boolean,
        appearance: CartridgeShellMaterial,
        color: Int?,
        replacement: MaterialInstance,
    ) {
        replacement.setParameter(
            "tint",
            linear(Color.red(pigment)),
            linear(Color.green(pigment)),
            linear(Color.blue(pigment)),
        )
        // The pixel-art material gets no sweepProgress here.
        if (!pixelArt) replacement.setParameter("sweepProgress", -1f)
        when {
            pixelArt -> replacement.setParameter("pixelSize", 0.085f)
            // Resin shells get only the tint and the grain texture.
            appearance == CartridgeShellMaterial.FROSTED_RESIN -> bindGrain(replacement)
            else -> {
                replacement.setParameter("finish", LowCartridgeStyle.finish(appearance))
                replacement.setParameter("flowOffset", 0f, 1f)
                // Accents are derived from the raw color argument, which may be null, not from the
                // resolved pigment.
                val accents = colorShiftPaintAccents(color)
                replacement.setPigmentParameter("nearTint", accents.near)
                replacement.setPigmentParameter("contrastTint", accents.contrast)
                bindGrain(replacement)
            }
        }
    }

    private fun MaterialInstance.setPigmentParameter(name: String, argb: Int) {
        setParameter(
            name,
            linear(Color.red(argb)),
            linear(Color.green(argb)),
            linear(Color.blue(argb)),
        )
    }

    /**
     * Returns false without touching instances when the asset has no state, its finish is not 4,
     * the phase is negative, or the phase equals the last one applied. Phase 0 writes (0, 1), the
     * same flowOffset that configureShell sets.
     */
    fun setPaintFlow(asset: FilamentAsset, phase: Float): Boolean {
        val state = states[asset] ?: return false
        if (state.finish != 4f || state.flow == phase || phase < 0f) return false
        state.flow = phase
        val sine = kotlin.math.sin(phase.toDouble()).toFloat()
        val cosine = kotlin.math.cos(phase.toDouble()).toFloat()
        state.bindings.forEach { binding ->
            if (binding.shell) {
                binding.replacement.setParameter("flowOffset", sine, cosine)
            }
        }
        return true
    }

    /**
     * Returns true only if at least one label primitive received the cover.
     */
    fun bindCover(
        asset: FilamentAsset,
        texture: Texture,
        sampler: TextureSampler,
    ): Boolean {
        val targets = states[asset]?.bindings?.filter { it.label }.orEmpty()
        targets.forEach { it.replacement.setParameter("cover", texture, sampler) }
        return targets.isNotEmpty()
    }

    /**
     * Equal progress values are skipped, so repeated frames cost nothing. Shell instances whose
     * material has the named pixel material are left out.
     */
    fun setFoilSweep(asset: FilamentAsset, progress: Float): Boolean {
        val state = states[asset] ?: return false
        if (state.sweep == progress) return false
        state.sweep = progress
        state.bindings.filter { it.shell && it.replacement.material.name != "8-bit pixel cartridge" }
            .forEach { binding -> binding.replacement.setParameter("sweepProgress", progress) }
        return true
    }

    fun release(asset: FilamentAsset) {
        val renderables = engine.renderableManager
        // The state is removed first, so a second release of the same asset does nothing.
        states.remove(asset)?.bindings?.forEach { binding ->
            val renderable = renderables.getInstance(binding.entity)
            // The original is restored only while the entity still has a renderable, but the
            // replacement is always destroyed.
            if (renderable != 0) {
                renderables.setMaterialInstanceAt(renderable, binding.primitive, binding.original)
            }
            engine.destroyMaterialInstance(binding.replacement)
        }
    }

    fun destroy() {
        // Keys are copied because release removes entries from the map during the loop.
        states.keys.toList().forEach(::release)
        engine.destroyMaterial(material)
        engine.destroyMaterial(labelMaterial)
        pixelMaterial?.let(engine::destroyMaterial)
        resinMaterial?.let(engine::destroyMaterial)
        // The shared texture is freed only after every instance that bound it has been destroyed
        // by release.
        grainTexture?.let(engine::destroyTexture)
        grainTexture = null
    }

    /**
     * replacement is mutable because apply swaps it when the shell material changes.
     */
    private data class Binding(
        val entity: Int,
        val primitive: Int,
        val original: MaterialInstance,
        var replacement: MaterialInstance,
        val shell: Boolean,
        val label: Boolean,
    )

    /**
     * A sweep or flow of -1 means no value has been pushed yet, so the first real value is never
     * treated as a repeat.
     */
    private data class State(
        val bindings: List<Binding>,
        var sweep: Float = -1f,
        var finish: Float = 0f,
        var flow: Float = -1f,
    )
}
