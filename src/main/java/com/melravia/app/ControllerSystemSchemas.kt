/*
 * Defines the default action layout for each emulated system. Each descriptor gives an action, a
 * display label, an optional symbol and the physical control bound to it by default.
 */
package com.melravia.app

object ControllerSystemSchemas {
    /**
     * Ten GBA actions: the four directions use the D-pad, A and B use the south and east face
     * buttons, L and R use L1 and R1, and Select and Start use the matching buttons.
     */
    val gba: List<ControllerActionDescriptor> = listOf(
        ControllerActionDescriptor(ControllerAction.GBA_UP, "方向上", "↑", ControllerControl.DPAD_UP),
        ControllerActionDescriptor(ControllerAction.GBA_DOWN, "方向下", "↓", ControllerControl.DPAD_DOWN),
        ControllerActionDescriptor(ControllerAction.GBA_LEFT, "方向左", "←", ControllerControl.DPAD_LEFT),
        ControllerActionDescriptor(ControllerAction.GBA_RIGHT, "方向右", "→", ControllerControl.DPAD_RIGHT),
        ControllerActionDescriptor(ControllerAction.GBA_A, "A", defaultControl = ControllerControl.SOUTH),
        ControllerActionDescriptor(ControllerAction.GBA_B, "B", defaultControl = ControllerControl.EAST),
        ControllerActionDescriptor(ControllerAction.GBA_L, "L", defaultControl = ControllerControl.L1),
        ControllerActionDescriptor(ControllerAction.GBA_R, "R", defaultControl = ControllerControl.R1),
        ControllerActionDescriptor(ControllerAction.GBA_SELECT, "选择", "SELECT", ControllerControl.SELECT),
        ControllerActionDescriptor(ControllerAction.GBA_START, "开始", "START", ControllerControl.START)
    )

    /**
     * This when expression has only the GBA branch, so it must gain a branch for every system
     * EmulatedSystem defines.
     */
    fun actions(system: EmulatedSystem): List<ControllerActionDescriptor> = when (system) {
        EmulatedSystem.GBA -> gba
    }
}
