/*
 * Marks whether a resolved setting comes from global preferences or a per-game override.
 */
package com.melravia.app

enum class GameExperienceScope { GLOBAL, GAME }
