/*
 * Page background modes. decode maps a null or unrecognized name to CURRENT_CARTRIDGE.
 */
package com.melravia.app

enum class CartridgePageBackgroundMode {
    DEFAULT,
    CURRENT_CARTRIDGE,
    CUSTOM_IMAGE,
    ;

    companion object {
        fun decode(value: String?): CartridgePageBackgroundMode =
            entries.firstOrNull { it.name == value } ?: CURRENT_CARTRIDGE
    }
}
