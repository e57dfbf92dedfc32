/*
 * Turns a stream of raw axis values into a stable negative, neutral or positive direction. The
 * direction from the previous sample is kept as state, so samples must be fed in order. Entering a
 * direction needs the activation threshold, but staying in it needs only the lower release
 * threshold.
 */
package com.melravia.app

import kotlin.math.abs

class ControllerAxisHysteresis(
    private val calibration: ControllerAxisCalibration,
) {
    var direction: ControllerAxisDirection = ControllerAxisDirection.NEUTRAL
        private set

    fun update(rawValue: Float, reportedFlat: Float = 0f): ControllerAxisDirection {
        // A NaN or infinite sample drops the state back to neutral.
        if (!rawValue.isFinite()) {
            reset()
            return direction
        }
        val calibrated = ((rawValue - calibration.center) * calibration.sensitivity)
            .let { if (calibration.inverted) -it else it }
            .coerceIn(-1f, 1f)
        // The device-reported flat can only widen the deadzone, and it is capped at 0.75.
        val effectiveDeadzone = maxOf(
            calibration.deadzone,
            reportedFlat.takeIf(Float::isFinite)?.coerceIn(0f, 0.75f) ?: 0f,
        )
        val value = if (abs(calibrated) <= effectiveDeadzone) 0f else calibrated
        // With the defaults, 0.3 stays neutral and 0.4 turns positive. After that, 0.25 holds
        // positive (≥ 0.22), and 0.2 returns to neutral.
        direction = when (direction) {
            ControllerAxisDirection.NEUTRAL -> when {
                value <= -calibration.activationThreshold -> ControllerAxisDirection.NEGATIVE
                value >= calibration.activationThreshold -> ControllerAxisDirection.POSITIVE
                else -> ControllerAxisDirection.NEUTRAL
            }
            ControllerAxisDirection.NEGATIVE -> when {
                // A swing past the opposite activation threshold flips directly, without passing
                // through neutral.
                value >= calibration.activationThreshold -> ControllerAxisDirection.POSITIVE
                value <= -calibration.releaseThreshold -> ControllerAxisDirection.NEGATIVE
                else -> ControllerAxisDirection.NEUTRAL
            }
            ControllerAxisDirection.POSITIVE -> when {
                value <= -calibration.activationThreshold -> ControllerAxisDirection.NEGATIVE
                value >= calibration.releaseThreshold -> ControllerAxisDirection.POSITIVE
                else -> ControllerAxisDirection.NEUTRAL
            }
        }
        return direction
    }

    fun reset() {
        direction = ControllerAxisDirection.NEUTRAL
    }
}
