/*
 * Defines six fixed shell-material presets, each pairing a preset id, a display name and a
 * resource version string with a CartridgeMaterialParameters value. Read-only getters expose some
 * of those parameters and re-read the stored parameters on every access. The companion adds
 * alternative names that point at existing entries rather than creating new ones.
 */
package com.melravia.app

/**
 * Material presets for the cartridge shell model.
 */
enum class CartridgeShellMaterial(
    val presetId: String,
    val displayName: String,
    val resourceVersion: String,
    val parameters: CartridgeMaterialParameters,
) {
    /**
     * The parameters here are passed by position, so their meaning depends on the
     * CartridgeMaterialParameters constructor order. The hex literal is too large for Int, which
     * makes it a Long, and toInt() keeps its low 32 bits.
     */
    ORIGINAL_PLASTIC(
        "original-plastic",
        "原厂颗粒",
        "cartridge-materials-v2-production",
        CartridgeMaterialParameters(
            0xFF34_383A.toInt(),
            BaseColorHandling.DIRECT_RUNTIME_TINT,
            0.0f,
            0.62f,
            1.05f,
            1.0f,
            0.12f,
            0.38f,
            0.35f,
            1.0f,
            transmissionEnabled = false,
            renderMode = MaterialRenderMode.OPAQUE,
        ),
    ),
    /**
     * This is the only preset with transmissionEnabled set and TRANSLUCENT render mode, and the
     * only one that sets frostingBlur and transmission. Arguments it leaves out take the
     * constructor defaults.
     */
    FROSTED_RESIN(
        "frosted-resin",
        "半透明磨砂树脂",
        "cartridge-materials-v7-depth-candidate",
        CartridgeMaterialParameters(
            baseColorSrgb = 0xFFC29A26.toInt(),
            baseColorHandling = BaseColorHandling.DIRECT_RUNTIME_TINT,
            metallic = 0.0f,
            roughness = 0.0200f,
            normalStrength = 0.0f,
            alpha = 1.0f,
            reflectance = 0.2490f,
            clearcoat = 1.0f,
            clearcoatRoughness = 0.2966f,
            normalDensity = 0.1f,
            frostingBlur = 0.12f,
            transmissionEnabled = true,
            transmission = 0.34f,
            renderMode = MaterialRenderMode.TRANSLUCENT,
        ),
    ),
    /**
     * This is the only preset that passes anisotropy values and reflectionDistortion. The
     * iridescence and holo settings are omitted, so they take their defaults.
     */
    BRUSHED_METAL(
        "brushed-metal",
        "铝箔",
        "cartridge-materials-v3-production",
        CartridgeMaterialParameters(
            baseColorSrgb = 0xFFC29A26.toInt(),
            baseColorHandling = BaseColorHandling.DIRECT_RUNTIME_TINT,
            metallic = 1.0f,
            roughness = 0.3200f,
            normalStrength = 0.7500f,
            alpha = 1.0f,
            reflectance = 0.0f,
            clearcoat = 0.5f,
            clearcoatRoughness = 0.5f,
            normalDensity = 1.0f,
            reflectionDistortion = 0.62f,
            anisotropy = 0.746f,
            anisotropyRotation = 0.7452f,
            anisotropyDirectionX = 0.25f,
            anisotropyDirectionY = 0.64f,
            anisotropyDirectionZ = 0.72f,
            transmissionEnabled = false,
            renderMode = MaterialRenderMode.OPAQUE,
        ),
    ),
    /**
     * This is the only preset that sets iridescence and the simulatedHolo values. The companion
     * also reaches this entry through CLEAR_GLOSS.
     */
    LASER_FILM(
        "laser-film",
        "雷射镀膜",
        "cartridge-materials-v4-reflective-candidate",
        CartridgeMaterialParameters(
            baseColorSrgb = 0xFF282C2E.toInt(),
            baseColorHandling = BaseColorHandling.DIRECT_RUNTIME_TINT,
            metallic = 0.6500f,
            roughness = 0.2800f,
            normalStrength = 0.1600f,
            alpha = 1.0f,
            reflectance = 0.2500f,
            clearcoat = 0.1800f,
            clearcoatRoughness = 0.4200f,
            normalDensity = 1.0f,
            iridescence = 1.0f,
            iridescenceThickness = 1.0f,
            simulatedHoloScale = 0.148f,
            simulatedHoloEdge = 0.842f,
            simulatedHoloGate = 1.0f,
            simulatedHoloIntensity = 0.251f,
            transmissionEnabled = false,
            renderMode = MaterialRenderMode.OPAQUE,
        ),
    ),
    /**
     * Like ORIGINAL_PLASTIC, this preset passes its parameters by position, so it has the same
     * dependency on constructor order.
     */
    COLOR_SHIFT_PAINT(
        "color-shift-paint",
        "流动变色漆",
        "cartridge-paint-gray-depth-v1-candidate",
        CartridgeMaterialParameters(
            0xFF71_797D.toInt(),
            BaseColorHandling.DIRECT_RUNTIME_TINT,
            0.6200f,
            0.2400f,
            0.0f,
            1.0f,
            0.6500f,
            0.2000f,
            0.4200f,
            1.0f,
            transmissionEnabled = false,
            renderMode = MaterialRenderMode.OPAQUE,
        ),
    ),
    /**
     * This preset also passes its parameters by position; 1f and 1.0f are the same Float value.
     */
    PIXEL_ART(
        "pixel-art",
        "8-bit 像素",
        "cartridge-pixel-art-v1-candidate",
        CartridgeMaterialParameters(
            0xFF8B_9298.toInt(),
            BaseColorHandling.DIRECT_RUNTIME_TINT,
            0.0f,
            0.70f,
            0.0f,
            1f,
            0f,
            1f,
            0f,
            1f,
            transmissionEnabled = false,
            renderMode = MaterialRenderMode.OPAQUE,
        ),
    );

    // Shortcuts to the preset parameters.
    val alpha: Float get() = parameters.alpha
    val roughness: Float get() = parameters.roughness
    /**
     * normalScale and normalStrength both read parameters.normalStrength, so the two names always
     * return the same value.
     */
    val normalScale: Float get() = parameters.normalStrength
    val normalDensity: Float get() = parameters.normalDensity
    val frostingBlur: Float get() = parameters.frostingBlur
    /**
     * Reads diagnosticWhiteScatter, which no preset here sets, so it returns the constructor
     * default.
     */
    val whiteScatter: Float get() = parameters.diagnosticWhiteScatter
    val reflectance: Float get() = parameters.reflectance
    /**
     * clearCoat and clearcoat, and clearCoatRoughness and clearcoatRoughness, are paired spellings
     * that read the same fields.
     */
    val clearCoat: Float get() = parameters.clearcoat
    val clearCoatRoughness: Float get() = parameters.clearcoatRoughness
    val metallic: Float get() = parameters.metallic
    val normalStrength: Float get() = parameters.normalStrength
    val clearcoat: Float get() = parameters.clearcoat
    val clearcoatRoughness: Float get() = parameters.clearcoatRoughness
    val transmissionEnabled: Boolean get() = parameters.transmissionEnabled
    val renderMode: MaterialRenderMode get() = parameters.renderMode

    // Alternative names for existing presets.
    companion object {
        /**
         * These vals are not enum entries. values() still holds six presets,
         * valueOf("ORIGINAL_GRAIN") throws, and each alias is the same instance (===) as its
         * target.
         */
        val ORIGINAL_GRAIN = ORIGINAL_PLASTIC
        val FROSTED_TRANSLUCENT = FROSTED_RESIN
        val CLEAR_GLOSS = LASER_FILM
    }

}
