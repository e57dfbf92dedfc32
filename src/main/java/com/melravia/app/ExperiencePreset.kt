/*
 * Defines the fixed experience presets, each bundling a theme, video filter, display mode,
 * touch-control scale and opacity, a controller-hide flag and an optional controller skin id.
 * ExperiencePreviewTransaction.previewPreset rejects CUSTOM and previews the other presets against
 * its baseline, and selectable lists the presets that can be picked directly.
 */
package com.melravia.app

enum class ExperiencePreset(
    val label: String,
    val description: String,
    val theme: AppTheme?,
    val filter: VideoFilter?,
    val displayMode: DisplayMode?,
    val hideTouchWithController: Boolean,
    val touchScale: Float,
    val touchOpacity: Float,
    val controllerSkinId: String?,
) {
    ATOMIC_ADVANCE(
        label = "Atomic Advance",
        description = "AtomicPurple · 横竖屏皮肤 · 快速存读",
        theme = AppTheme.MINIMAL,
        filter = VideoFilter.CLEAR_PIXELS,
        displayMode = DisplayMode.EXPANDED,
        hideTouchWithController = true,
        touchScale = 1.0f,
        touchOpacity = 1.0f,
        controllerSkinId = "com.melravia.gba.fullscreen.pearl.blue",
    ),
    CONTROLLER_CLEAN(
        label = "手柄纯净",
        description = "最大画面 · 手柄输入后隐藏触屏",
        theme = AppTheme.MINIMAL,
        filter = VideoFilter.CLEAR_PIXELS,
        displayMode = DisplayMode.EXPANDED,
        hideTouchWithController = true,
        touchScale = 0.9f,
        touchOpacity = 0.55f,
        controllerSkinId = null,
    ),
    /**
     * CUSTOM leaves the theme, filter, display mode and skin null. It is left out of selectable
     * and refused by previewPreset.
     */
    CUSTOM(
        label = "自定义",
        description = "独立调整外观、滤镜和手柄策略",
        theme = null,
        filter = null,
        displayMode = null,
        hideTouchWithController = true,
        touchScale = 1.0f,
        touchOpacity = 0.88f,
        controllerSkinId = null,
    ),
    ;

    companion object {
        /**
         * Keeps declaration order, so it holds ATOMIC_ADVANCE and then CONTROLLER_CLEAN.
         */
        val selectable = entries.filterNot { it == CUSTOM }
    }
}
