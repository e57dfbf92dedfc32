/*
 * Maps each shell material to a localized label and decides whether a custom title differs from
 * the default.
 */
package com.melravia.app

object LinkedDetailLabels {
    fun material(material: CartridgeShellMaterial, language: UiLanguage): String = when (material) {
        CartridgeShellMaterial.ORIGINAL_PLASTIC -> UiResourceText.get(R.string.ui_plastic, language)
        CartridgeShellMaterial.FROSTED_RESIN -> UiResourceText.get(R.string.ui_resin, language)
        CartridgeShellMaterial.BRUSHED_METAL -> UiResourceText.get(R.string.ui_foil, language)
        CartridgeShellMaterial.LASER_FILM -> UiResourceText.get(R.string.ui_laser, language)
        CartridgeShellMaterial.COLOR_SHIFT_PAINT -> UiResourceText.get(R.string.ui_chroma, language)
        CartridgeShellMaterial.PIXEL_ART -> UiResourceText.get(R.string.ui_8_bit, language)
    }

    /**
     * Both sides are trimmed and then compared case-sensitively, so "  Zelda " against "Zelda"
     * gives false, and a blank title also gives false.
     */
    fun canRestoreTitle(title: String, defaultTitle: String): Boolean = title.trim().isNotEmpty() && title.trim() != defaultTitle.trim()
}
