package com.melravia.app

/**
 * Parameters for the mould grain: only the original plastic in the default shell colour gets adjusted values.
 */
object OriginalGrainParameters {
    fun forColor(material: CartridgeShellMaterial, color: Int?): CartridgeMaterialParameters {
        val parameters = material.parameters
        // Any other material, or any non-default colour, keeps the stock parameters unchanged. A
        // null colour counts as the default shell colour, so it gets the overrides.
        return if (
            material != CartridgeShellMaterial.ORIGINAL_PLASTIC ||
            (color ?: DEFAULT_CARTRIDGE_SHELL_COLOR) != DEFAULT_CARTRIDGE_SHELL_COLOR
        ) {
            parameters
        } else {
            // Keeps the first three values and overrides the next six; the rest stay as they are.
            parameters.copy(
                parameters.component1(),
                parameters.component2(),
                parameters.component3(),
                0.76f,
                1.65f,
                1.65f,
                0.025f,
                0.65f,
                0.4f,
            )
        }
    }
}
