package com.melravia.app

/**
 * System functions that depend on the selected libretro core rather than only
 * on the game image.
 */
enum class CoreCapability(val shortLabel: String) {
    /**
     * Labels are resolved once, in Chinese, when the enum class is first loaded.
     */
    SAVE_RAM(UiResourceText.get(R.string.ui_save_ram, UiLanguage.CHINESE)),
    INSTANT_STATE(UiResourceText.get(R.string.message_save_state, UiLanguage.CHINESE)),
    CORE_OPTIONS("核心选项"),

    /** GBA wireless (RFU) multiplayer. */
    GBA_RFU_LAN("GBA 无线联机"),
}
