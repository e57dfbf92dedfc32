/*
 * Holds per-game values that replace the global app preferences, where a null field means the
 * global value still applies. from builds one from an AppPreferences snapshot and by default
 * copies every field, so nothing keeps following later global changes. applyTo merges it back onto
 * the current global preferences with copy, and the resolver reads the same nulls to mark each
 * setting as game or global scope.
 */
package com.melravia.app

data class GameExperienceOverride(
    val experiencePreset: ExperiencePreset,
    val filterOverride: VideoFilter?,
    val displayModeOverride: DisplayMode?,
    val hideTouchWithControllerOverride: Boolean?,
    val controllerSkinOverride: ControllerSkinOverride?,
    val orientationPreferenceOverride: GameplayOrientationPreference?,
    val touchControlsOverride: TouchControlsPreferences?,
) {
    /**
     * experiencePreset is always taken from the override, with no fallback. The skin override sets
     * the theme and the skin id together: its theme falls back to the global theme when null,
     * while skinId is used as given.
     */
    fun applyTo(global: AppPreferences): AppPreferences =
        global.copy(
            experiencePreset = experiencePreset,
            theme = controllerSkinOverride?.theme ?: global.theme,
            filter = filterOverride ?: global.filter,
            displayMode = displayModeOverride ?: global.displayMode,
            hideTouchWithController = hideTouchWithControllerOverride ?: global.hideTouchWithController,
            controllerSkinId = if (controllerSkinOverride == null) global.controllerSkinId else controllerSkinOverride.skinId,
            orientationPreference = orientationPreferenceOverride ?: global.orientationPreference,
            touchControls = touchControlsOverride ?: global.touchControls,
        )

    companion object {
        // Example: from(prefs, filterOverride = null) copies every setting except the filter,
        // which then keeps tracking later global filter changes.
        fun from(
            preferences: AppPreferences,
            filterOverride: VideoFilter? = preferences.filter,
            displayModeOverride: DisplayMode? = preferences.displayMode,
            controllerSkinOverride: ControllerSkinOverride? = ControllerSkinOverride(
                skinId = preferences.controllerSkinId,
                theme = preferences.theme,
            ),
            hideTouchWithControllerOverride: Boolean? = preferences.hideTouchWithController,
            orientationPreferenceOverride: GameplayOrientationPreference? = preferences.orientationPreference,
            touchControlsOverride: TouchControlsPreferences? = preferences.touchControls,
        ): GameExperienceOverride = GameExperienceOverride(
            experiencePreset = preferences.experiencePreset,
            filterOverride = filterOverride,
            displayModeOverride = displayModeOverride,
            hideTouchWithControllerOverride = hideTouchWithControllerOverride,
            controllerSkinOverride = controllerSkinOverride,
            orientationPreferenceOverride = orientationPreferenceOverride,
            touchControlsOverride = touchControlsOverride,
        )
    }
}
