/*
 * Turns a surface and the current window environment into a layout decision, where only the
 * requested orientation depends on the surface and every other field copies the environment.
 */
package com.melravia.app

object MelraViaWindowPolicy {
    fun resolve(
        surface: MelraViaSurface,
        environment: WindowEnvironment,
    ): WindowLayoutDecision {
        val orientationPolicy = when (surface) {
            MelraViaSurface.LIBRARY -> SensorOrientationPolicy.SENSOR_PORTRAIT
            MelraViaSurface.GAMEPLAY -> SensorOrientationPolicy.SENSOR_LANDSCAPE
        }
        // Touch profile and skin follow the current orientation, not the requested one, so a
        // request alone changes neither.
        return WindowLayoutDecision(
            requestedOrientation = orientationPolicy,
            activeOrientation = environment.orientation,
            touchProfileOrientation = environment.orientation,
            skinOrientation = environment.orientation,
            formFactor = environment.formFactor,
            widthClass = environment.widthClass,
            heightClass = environment.heightClass,
            handlesResizeWithoutActivityRecreation = true,
        )
    }
}
