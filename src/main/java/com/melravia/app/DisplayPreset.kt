/*
 * Pairs each video filter with a label, a description and an experimental flag, and lets a preset
 * be written into AppPreferences. The enum entry and its filter map one-to-one, so presets can be
 * looked up from a filter.
 */
package com.melravia.app

enum class DisplayPreset(
    val label: String,
    val description: String,
    val filter: VideoFilter,
    val experimental: Boolean
) {
    CLEAR_PIXELS(
        label = "清晰像素",
        description = "最近邻采样，不改变颜色",
        filter = VideoFilter.CLEAR_PIXELS,
        experimental = false
    ),
    GBA_LCD(
        label = "GBA LCD（实验）",
        description = "轻度行结构；不默认加入明显残影",
        filter = VideoFilter.GBA_LCD,
        experimental = true
    ),
    GBA_NOSTALGIA(
        label = "GBA 怀旧（实验）",
        description = "暖色风格化处理，不宣称硬件原色还原",
        filter = VideoFilter.GBA_COLOR,
        experimental = true
    ),
    SOFT_HD(
        label = "柔和高清（实验）",
        description = "线性缩放降低非整数倍锯齿，不增加源分辨率",
        filter = VideoFilter.SOFT_HD,
        experimental = true
    );

    /**
     * If the filter already matches, the same preferences instance is returned unchanged.
     * Otherwise experiencePreset becomes CUSTOM. Example: SOFT_HD on preferences with CLEAR_PIXELS
     * returns a copy with filter SOFT_HD and preset CUSTOM.
     */
    fun applyTo(preferences: AppPreferences): AppPreferences {
        if (preferences.filter == filter) return preferences
        return preferences.copy(experiencePreset = ExperiencePreset.CUSTOM, filter = filter)
    }

    companion object {
        /**
         * Only two of the four entries are offered here. GBA_LCD and SOFT_HD can still be reached
         * through from().
         */
        val selectable: List<DisplayPreset> = listOf(
            CLEAR_PIXELS,
            GBA_NOSTALGIA
        )

        fun from(filter: VideoFilter): DisplayPreset {
            // first() throws NoSuchElementException when no entry carries the given filter.
            return entries.first { it.filter == filter }
        }
    }
}
