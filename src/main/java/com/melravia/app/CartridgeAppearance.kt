/*
 * Holds a cartridge shell's color and material as ids, with a versioned, pipe-separated string
 * form.
 */
package com.melravia.app

data class CartridgeAppearance(
    val colorId: String = "gray",
    val materialId: String = "original-plastic",
) {
    /**
     * Ids not in the lists resolve to the defaults.
     */
    val color: Int
        get() = APPROVED_CARTRIDGE_SHELL_COLORS
            .firstOrNull { option -> option.id == colorId }
            ?.argb ?: DEFAULT_CARTRIDGE_SHELL_COLOR

    val material: CartridgeShellMaterial
        get() = CartridgeShellMaterial.entries
            .firstOrNull { option -> option.presetId == materialId }
            ?: CartridgeShellMaterial.ORIGINAL_PLASTIC

    fun encode(): String = "1|$colorId|$materialId"

    companion object {
        /**
         * decode does not check the ids. Anything other than three parts with "1" first gives the
         * default appearance.
         */
        fun decode(value: String): CartridgeAppearance {
            val parts = value.split('|')
            if (parts.size != 3 || parts[0] != "1") return CartridgeAppearance()
            return CartridgeAppearance(parts[1], parts[2])
        }
    }
}
