/*
 * Holds one material's appearance settings as an immutable value, validates their ranges whenever
 * an instance is built, and derives adjusted copies from tuning overrides. withTunings folds a map
 * of overrides through withTuning, and each step goes through the data class copy, so the init
 * checks run again on every result. An out-of-range tuning value therefore throws
 * IllegalArgumentException rather than being clamped. A transparency tuning is the one override
 * that changes two fields at once: alpha and render mode.
 */
package com.melravia.app

data class CartridgeMaterialParameters(
    val baseColorSrgb: Int,
    val baseColorHandling: BaseColorHandling,
    val metallic: Float,
    val roughness: Float,
    val normalStrength: Float,
    val normalDensity: Float,
    val clearcoat: Float,
    val clearcoatRoughness: Float,
    val reflectance: Float,
    val alpha: Float,
    // Material-specific appearance controls.
    val frostingBlur: Float = 0f,
    val metalBrightness: Float = 1f,
    val brushStrength: Float = 0.6f,
    val brushAnisotropy: Float = 0.75f,
    val laserStrength: Float = 0f,
    val laserSoftness: Float = 0.5f,
    val laserPhase: Float = 0.15f,
    val laserChroma: Float = 1f,
    // Laser finish controls
    val laserDensity: Float = 0.35f,
    val laserDirection: Float = 0.25f,
    // Brushed metal controls
    val brushDirection: Float = 0f,
    val brushDensity: Float = 1f,
    val brushLength: Float = 0.65f,
    val transmissionEnabled: Boolean,
    val renderMode: MaterialRenderMode,
    val diagnosticWhiteScatter: Float = 0f,
    // Values the presets, the collector foil and the clean paint finish set; no shader reads them.
    val transmission: Float = 0f, val reflectionDistortion: Float = 0f, val anisotropy: Float = 0f,
    val anisotropyRotation: Float = 0f, val anisotropyDirectionX: Float = 0f,
    val anisotropyDirectionY: Float = 0f, val anisotropyDirectionZ: Float = 0f,
    val iridescence: Float = 0f, val iridescenceThickness: Float = 0f, val simulatedHoloScale: Float = 0f,
    val simulatedHoloEdge: Float = 0f, val simulatedHoloGate: Float = 0f, val simulatedHoloIntensity: Float = 0f,
    val baseAlpha: Float = 1f, val backgroundBase: Float = 0f, val backgroundStrength: Float = 0f,
    val blackBaseGlow: Float = 0f, val baseGradientStrength: Float = 0f, val baseSheenStrength: Float = 0f,
    val basePaint: Float = 0f, val baseMetallic: Float = 0f, val baseRoughness: Float = 0f,
    val baseReflectance: Float = 0f, val pearl: Float = 0f,
) {
    // Every copy made by withTuning passes through these checks, so a tuned instance meets the
    // same ranges as a directly built one.
    init {
        require(metallic in 0f..1f) { "metallic must be in [0, 1]" }
        require(roughness in 0f..1f) { "roughness must be in [0, 1]" }
        require(normalStrength >= 0f) { "normalStrength must be non-negative" }
        require(normalDensity > 0f) { "normalDensity must be positive" }
        require(clearcoat in 0f..1f) { "clearcoat must be in [0, 1]" }
        require(clearcoatRoughness in 0f..1f) { "clearcoatRoughness must be in [0, 1]" }
        require(reflectance in 0f..1f) { "reflectance must be in [0, 1]" }
        require(alpha in 0f..1f) { "alpha must be in [0, 1]" }
        require(frostingBlur in 0f..1f) { "frostingBlur must be in [0, 1]" }
        // Unlike most controls, metalBrightness has a band around its default of 1, so a tuning of
        // 0 or 1.5 throws.
        require(metalBrightness in 0.4f..1.4f) { "metalBrightness must be in [0.4, 1.4]" }
        require(brushStrength in 0f..1.5f) { "brushStrength must be in [0, 1.5]" }
        // The upper bound is 0.9, not 1, so a brushAnisotropy tuning of 1 is rejected.
        require(brushAnisotropy in 0f..0.9f) { "brushAnisotropy must be in [0, 0.9]" }
        require(laserStrength in 0f..1f) { "laserStrength must be in [0, 1]" }
        require(laserSoftness in 0f..1f) { "laserSoftness must be in [0, 1]" }
        // These four checks give no message, so their exception carries only Kotlin's default
        // "Failed requirement." text.
        require(laserPhase in 0f..1f)
        require(laserDensity in 0f..1f)
        require(laserDirection in 0f..1f)
        require(laserChroma in 0f..1f)
        require(brushDirection in 0f..1f) { "brushDirection must be in [0, 1]" }
        // brushDensity has no upper limit and accepts 0, while normalDensity above must be
        // strictly positive, so a zero normal density throws.
        require(brushDensity >= 0f) { "brushDensity must be non-negative" }
        require(brushLength in 0f..1f) { "brushLength must be in [0, 1]" }
        // Since a TRANSPARENCY tuning at or below 0.001 sets the render mode to OPAQUE, applying
        // it to parameters with transmissionEnabled true fails this check.
        if (transmissionEnabled) require(renderMode == MaterialRenderMode.TRANSLUCENT) {
            "Transmission requires a translucent render mode"
        }
    }

    /** Applies one tuning override; a null tuning leaves the parameters unchanged. */
    internal fun withTuning(tuning: MaterialTuning?): CartridgeMaterialParameters {
        // A null tuning returns this same instance, with no copy made.
        tuning ?: return this
        return when (tuning.parameter) {
            MaterialTuningParameter.ROUGHNESS -> copy(roughness = tuning.value)
            MaterialTuningParameter.METALLIC -> copy(metallic = tuning.value)
            MaterialTuningParameter.NORMAL_STRENGTH -> copy(normalStrength = tuning.value)
            MaterialTuningParameter.NORMAL_DENSITY -> copy(normalDensity = tuning.value)
            // Tuning value is transparency, so alpha is its complement: 0.3 gives alpha 0.7 and
            // TRANSLUCENT, 0.0005 gives alpha 0.9995 but OPAQUE, and a value above 1 gives a
            // negative alpha that init rejects.
            MaterialTuningParameter.TRANSPARENCY -> copy(alpha = 1f - tuning.value,
                renderMode = if (tuning.value > 0.001f) MaterialRenderMode.TRANSLUCENT else MaterialRenderMode.OPAQUE)
            MaterialTuningParameter.FROSTING_BLUR -> copy(frostingBlur = tuning.value)
            MaterialTuningParameter.METAL_BRIGHTNESS -> copy(metalBrightness = tuning.value)
            MaterialTuningParameter.BRUSH_ANISOTROPY -> copy(brushAnisotropy = tuning.value)
            // This writes the same roughness field as ROUGHNESS, so when a map holds both,
            // whichever entry comes later in iteration order decides the result.
            MaterialTuningParameter.METAL_HIGHLIGHT_SOFTNESS -> copy(roughness = tuning.value)
            MaterialTuningParameter.LASER_STRENGTH -> copy(laserStrength = tuning.value)
            MaterialTuningParameter.LASER_SOFTNESS -> copy(laserSoftness = tuning.value)
            MaterialTuningParameter.LASER_PHASE -> copy(laserPhase = tuning.value)
            MaterialTuningParameter.LASER_CHROMA -> copy(laserChroma = tuning.value)
            MaterialTuningParameter.LASER_DENSITY -> copy(laserDensity = tuning.value)
            MaterialTuningParameter.LASER_DIRECTION -> copy(laserDirection = tuning.value)
            MaterialTuningParameter.BRUSH_STRENGTH -> copy(brushStrength = tuning.value)
            MaterialTuningParameter.BRUSH_DIRECTION -> copy(brushDirection = tuning.value)
            MaterialTuningParameter.BRUSH_DENSITY -> copy(brushDensity = tuning.value)
            MaterialTuningParameter.BRUSH_LENGTH -> copy(brushLength = tuning.value)
            MaterialTuningParameter.CLEARCOAT -> copy(clearcoat = tuning.value)
            MaterialTuningParameter.CLEARCOAT_ROUGHNESS -> copy(clearcoatRoughness = tuning.value)
            MaterialTuningParameter.REFLECTANCE -> copy(reflectance = tuning.value)
        }
    }

    // Overrides apply in the map's iteration order, each on the previous result; an empty map
    // returns this, and the first invalid value throws, so no partly tuned instance is returned.
    internal fun withTunings(tunings: Map<MaterialTuningParameter, Float>): CartridgeMaterialParameters =
        tunings.entries.fold(this) { current, (parameter, value) -> current.withTuning(MaterialTuning(parameter, value)) }
}
