/*
 * Lists video filters with display text and an integer mode, and maps stored names or mode numbers
 * back to a filter, falling back to CLEAR_PIXELS when nothing matches.
 */
package com.melravia.app

enum class VideoFilter(
    val label: String,
    val description: String,
    val nativeMode: Int,
) {
    CLEAR_PIXELS(
        label = "清晰像素",
        description = "最近邻显示，不改变颜色或画面几何",
        nativeMode = 0,
    ),
    GBA_COLOR(
        label = "GBA 怀旧（实验）",
        description = "基础暖色风格；不宣称硬件原色还原",
        nativeMode = 2,
    ),

    // Not user-selectable.
    GBA_LCD(
        label = "GBA LCD（实验）",
        description = "轻微行结构；真机校准前不作为正式预设",
        nativeMode = 1,
    ),
    SOFT_HD(
        label = "柔和高清（实验）",
        description = "线性缩放；降低锯齿但不增加源分辨率",
        nativeMode = 3,
    )
    ;

    companion object {
        /**
         * Only these two entries are offered, so SOFT_HD and GBA_LCD cannot be picked.
         */
        val selectable: List<VideoFilter> = listOf(CLEAR_PIXELS, GBA_COLOR)

        fun fromStoredNameOrNull(value: String?): VideoFilter? = when (value) {
            // The listed names are checked before any enum name, so a stored GBA_LCD or SOFT_HD
            // yields CLEAR_PIXELS, not itself.
            null, "OFF", "ORIGINAL" -> CLEAR_PIXELS
            "ORIGINAL_COLOR" -> GBA_COLOR
            "GBA_LCD", "SOFT_HD" -> CLEAR_PIXELS
            // Any other stored value is matched by enum name.
            else -> entries.firstOrNull { it.name == value }
        }

        fun fromStoredName(value: String?): VideoFilter =
            fromStoredNameOrNull(value) ?: CLEAR_PIXELS

        /**
         * Mode 2 gives GBA_COLOR, and an unknown mode such as 7 gives CLEAR_PIXELS.
         */
        fun fromNativeMode(value: Int): VideoFilter =
            entries.firstOrNull { it.nativeMode == value } ?: CLEAR_PIXELS
    }
}
