/*
 * Holds the user's app settings as one immutable value, with a default for every field. Changes
 * are made by copying. applyPreset builds a new instance whose look and touch-control fields come
 * from an ExperiencePreset; all other fields keep their current values.
 */
package com.melravia.app

data class AppPreferences(
    val experiencePreset: ExperiencePreset = ExperiencePreset.ATOMIC_ADVANCE,
    val uiTheme: UiTheme = UiTheme.LIGHT,
    val language: UiLanguage = UiLanguage.ENGLISH,
    val theme: AppTheme = AppTheme.MINIMAL,
    val filter: VideoFilter = VideoFilter.CLEAR_PIXELS,
    val displayMode: DisplayMode = DisplayMode.EXPANDED,
    val hideTouchWithController: Boolean = true,
    val controllerSkinId: String? = "com.melravia.gba.fullscreen.pearl.blue",
    val portraitControllerSkinId: String = "com.melravia.gba.fullscreen.pearl.blue.portrait",
    val orientationPreference: GameplayOrientationPreference = GameplayOrientationPreference.LANDSCAPE,
    val hapticStrength: HapticStrength = HapticStrength.STANDARD,
    val vibrationEnabled: Boolean = true,
    val gameVolume: Int = 100,
    val uiVolume: Int = 100,
    val cartridgeRenderQuality: CartridgeRenderQuality = CartridgeRenderQuality.HIGH,
    val touchControls: TouchControlsPreferences = TouchControlsPreferences(),
    val cartridgePageBackgroundMode: CartridgePageBackgroundMode = CartridgePageBackgroundMode.CURRENT_CARTRIDGE,
    val customBackgroundImageId: String? = null,
) {
    /**
     * Returns a new instance and leaves the receiver unchanged; only the preset-driven fields
     * differ from it.
     */
    fun applyPreset(preset: ExperiencePreset): AppPreferences {
        // CUSTOM only records the choice and keeps every current setting as it is.
        if (preset == ExperiencePreset.CUSTOM) return copy(experiencePreset = preset)
        // Every preset other than CUSTOM must supply a theme, filter and display mode;
        // requireNotNull throws IllegalArgumentException if any is null.
        val targetTheme = requireNotNull(preset.theme)
        val targetFilter = requireNotNull(preset.filter)
        val targetDisplayMode = requireNotNull(preset.displayMode)
        // touchControls is copied so that its other fields survive and only scale and opacity take
        // the preset's values.
        return copy(
            experiencePreset = preset,
            theme = targetTheme,
            filter = targetFilter,
            displayMode = targetDisplayMode,
            hideTouchWithController = preset.hideTouchWithController,
            controllerSkinId = preset.controllerSkinId,
            touchControls = touchControls.copy(
                scale = preset.touchScale,
                opacity = preset.touchOpacity,
            ),
        )
    }
}
