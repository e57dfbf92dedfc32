package com.melravia.app

object GameExperienceResolver {
    /**
     * A null override resolves every scope to GLOBAL and returns the global preferences unchanged.
     */
    fun resolve(global: AppPreferences, override: GameExperienceOverride?): ResolvedGameExperience {
        if (override == null) {
            return ResolvedGameExperience(
                preferences = global,
                configScope = GameExperienceScope.GLOBAL,
                filterScope = GameExperienceScope.GLOBAL,
                displayModeScope = GameExperienceScope.GLOBAL,
                controllerSkinScope = GameExperienceScope.GLOBAL,
                orientationScope = GameExperienceScope.GLOBAL,
                touchScope = GameExperienceScope.GLOBAL,
                controllerBehaviorScope = GameExperienceScope.GLOBAL,
            )
        }
        // configScope is GAME whenever an override exists, even if all of its fields are null.
        // Each other scope is GAME when its field is non-null, even if the value equals the global
        // one. controllerBehaviorScope follows hideTouchWithControllerOverride.
        return ResolvedGameExperience(
            preferences = override.applyTo(global),
            configScope = GameExperienceScope.GAME,
            filterScope = if (override.filterOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            displayModeScope = if (override.displayModeOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            controllerSkinScope = if (override.controllerSkinOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            orientationScope = if (override.orientationPreferenceOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            touchScope = if (override.touchControlsOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            controllerBehaviorScope = if (override.hideTouchWithControllerOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
        )
    }
}
