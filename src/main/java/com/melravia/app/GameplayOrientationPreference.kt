package com.melravia.app

/** Runtime gameplay orientation choice. */
enum class GameplayOrientationPreference(val label: String) {
    /**
     * label is the display text for each choice.
     */
    FOLLOW_SYSTEM("跟随系统"),
    LANDSCAPE("横屏"),
    PORTRAIT("竖屏"),
}
