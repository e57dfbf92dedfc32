package com.melravia.app

// retroId is the libretro joypad button id; null for app-only actions.
enum class ControllerAction(val retroId: Int?) {
    /**
     * Joypad ids 1 and 9 are skipped because no GBA button uses them.
     */
    GBA_B(0),
    GBA_SELECT(2),
    GBA_START(3),
    GBA_UP(4),
    GBA_DOWN(5),
    GBA_LEFT(6),
    GBA_RIGHT(7),
    GBA_A(8),
    GBA_L(10),
    GBA_R(11),
    OPEN_MENU(null),
}
