/*
 * Outcome of a haptic request; it counts as accepted only for the vibrator preset, vibrator pulse
 * or view routes.
 */
package com.melravia.app

data class UiHapticDispatchResult(val route: UiHapticRoute) {
    val accepted: Boolean
        get() = route == UiHapticRoute.VIBRATOR_PRESET ||
            route == UiHapticRoute.VIBRATOR_PULSE ||
            route == UiHapticRoute.VIEW
}
