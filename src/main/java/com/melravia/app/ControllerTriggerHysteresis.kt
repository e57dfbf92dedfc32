/*
 * Tracks one trigger's pressed state across update calls, and the two thresholds keep small
 * wobbles from toggling it.
 */
package com.melravia.app

class ControllerTriggerHysteresis(private val calibration: ControllerTriggerCalibration) {
    var pressed = false
        private set

    fun update(normalizedValue: Float): Boolean {
        val value = (normalizedValue.coerceIn(0f, 1f) - calibration.rest)
            .times(calibration.sensitivity)
            .coerceIn(0f, 1f)
        // With the defaults, 0.6 presses, 0.4 stays pressed, and only a value below 0.35 releases.
        pressed = if (pressed) value >= calibration.releaseThreshold else value >= calibration.activationThreshold
        return pressed
    }

    fun reset() {
        pressed = false
    }
}
