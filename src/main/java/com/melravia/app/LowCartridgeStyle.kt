/*
 * Defines one style, UNIFORM, naming the low-cartridge shader.
 */
package com.melravia.app

enum class LowCartridgeStyle(
    val shader: String,
) {
    UNIFORM("low-cartridge"),
    ;

    companion object {
        /**
         * Maps each of the six shell materials to a float from 0 to 5, and because the when has no
         * else branch, a new material will not compile until it is given a value here.
         */
        fun finish(material: CartridgeShellMaterial): Float =
            when (material) {
                CartridgeShellMaterial.ORIGINAL_PLASTIC -> 0f
                CartridgeShellMaterial.BRUSHED_METAL -> 1f
                CartridgeShellMaterial.LASER_FILM -> 2f
                CartridgeShellMaterial.FROSTED_RESIN -> 3f
                CartridgeShellMaterial.COLOR_SHIFT_PAINT -> 4f
                CartridgeShellMaterial.PIXEL_ART -> 5f
            }
    }
}
