/*
 * Ties each screen layout choice to a display label, a description and an integer code, with codes
 * 0 to 3 following declaration order.
 */
package com.melravia.app

enum class DisplayMode(
    val label: String,
    val description: String,
    val nativeMode: Int
) {
    SAFE_FIT(
        label = "掌机布局",
        description = "为触屏按键保留安全区域",
        nativeMode = 0
    ),
    INTEGER(
        label = "整数像素",
        description = "按 GBA 原始分辨率整数倍放大",
        nativeMode = 1
    ),
    EXPANDED(
        label = "最大画面",
        description = "手柄游玩时尽量放大游戏画面",
        nativeMode = 2
    ),
    AUTHENTIC_SHELL(
        label = "实机屏幕",
        description = "对齐高品质 GBA 外壳的屏幕开孔",
        nativeMode = 3
    )
}
