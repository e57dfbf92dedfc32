package com.melravia.app

/**
 * Face buttons are named by position, not by printed letter.
 */
enum class ControllerControl {
    DPAD_UP,
    DPAD_DOWN,
    DPAD_LEFT,
    DPAD_RIGHT,
    SOUTH,
    EAST,
    WEST,
    NORTH,
    L1,
    R1,
    L2,
    R2,
    START,
    SELECT,
    MENU
}
