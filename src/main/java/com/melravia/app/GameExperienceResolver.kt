package com.melravia.app

object GameExperienceResolver {
    /**
     * A null override resolves every scope to GLOBAL and returns the global preferences unchanged.
     */
    fun resolve(global: AppPreferences, override: GameExperienceOverride?): ResolvedGameExperience {
        if (override == null) {
            return ResolvedGameExperience(
                preferences = global,
                scope = GameExperienceScope.GLOBAL,
                displayScope = GameExperienceScope.GLOBAL,
                geometryScope = GameExperienceScope.GLOBAL,
                skinScope = GameExperienceScope.GLOBAL,
                orientationScope = GameExperienceScope.GLOBAL,
                touchScope = GameExperienceScope.GLOBAL,
                controllerVisibilityScope = GameExperienceScope.GLOBAL,
            )
        }
        // scope is GAME whenever an override exists, even if all of its fields are null.
        // Each other scope is GAME when its field is non-null, even if the value equals the global
        // one. controllerVisibilityScope follows hideTouchWithControllerOverride.
        return ResolvedGameExperience(
            preferences = override.applyTo(global),
            scope = GameExperienceScope.GAME,
            displayScope = if (override.filterOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            geometryScope = if (override.displayModeOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            skinScope = if (override.controllerSkinOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            orientationScope = if (override.orientationPreferenceOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            touchScope = if (override.touchControlsOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
            controllerVisibilityScope = if (override.hideTouchWithControllerOverride == null) GameExperienceScope.GLOBAL else GameExperienceScope.GAME,
        )
    }
}
