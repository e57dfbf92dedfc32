/*
 * Theme choices, each with a display label, description and ARGB color.
 */
package com.melravia.app

enum class AppTheme(val label: String, val description: String, val color: Int) {
    MINIMAL("无皮肤", "手柄模式下只保留游戏画面", 0xFF20232B.toInt())
}
