/*
 * Bundles resolved preferences with an overall scope and one scope per aspect, such as display,
 * touch or controller visibility.
 */
package com.melravia.app

data class ResolvedGameExperience(
    val preferences: AppPreferences,
    val scope: GameExperienceScope,
    val displayScope: GameExperienceScope,
    val geometryScope: GameExperienceScope,
    val skinScope: GameExperienceScope,
    val orientationScope: GameExperienceScope,
    val touchScope: GameExperienceScope,
    val controllerVisibilityScope: GameExperienceScope,
)
