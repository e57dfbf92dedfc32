/*
 * Chooses the shell rendering parameters for the brushed-metal material. A colour from the
 * approved list replaces the alpha, background and sheen values, and two specific colours also get
 * foil relief.
 */
package com.melravia.app

internal fun collectorFoilParameters(
    material: CartridgeShellMaterial,
    selectedColor: Int?,
): CartridgeMaterialParameters {
    val base = material.parameters
    if (material != CartridgeShellMaterial.BRUSHED_METAL) return base
    // For other materials, or a null or unlisted colour, the material's own parameters are
    // returned unchanged. baseAlpha is 0.43 only when the relief strength is positive; otherwise
    // it is 0.40.
    return APPROVED_CARTRIDGE_SHELL_COLORS
        .firstOrNull { option -> selectedColor == option.argb }
        ?.let {
            base.copy(
                baseAlpha = if (foilReliefStrength(material, selectedColor) > 0f) 0.43f else 0.40f,
                backgroundBase = 0f,
                backgroundStrength = 0.22f,
                blackBaseGlow = 1f,
                baseGradientStrength = 0f,
                baseSheenStrength = 0f,
            )
        }
        ?: base
}

internal fun foilReliefStrength(material: CartridgeShellMaterial, selectedColor: Int?): Float =
    if (material == CartridgeShellMaterial.BRUSHED_METAL) {
        when (selectedColor) {
            0xFF767676.toInt() -> 1f
            0xFFB74848.toInt() -> 1f
            else -> 0f
        }
    } else {
        0f
    }
