/*
 * Holds a pending controller calibration as an immutable value built from a baseline profile, with
 * axis and trigger settings that default to the baseline's own. Each tuning call returns a new
 * copy. apply folds the edited calibrations back into the baseline with schema version 2 and a
 * user-edited flag, while cancel returns the baseline unchanged.
 */
package com.melravia.app

data class ControllerCalibrationDraft(
    val baseline: ControllerProfile,
    val horizontalAxis: ControllerAxisCalibration = baseline.horizontalAxis,
    val verticalAxis: ControllerAxisCalibration = baseline.verticalAxis,
    val leftTrigger: ControllerTriggerCalibration = baseline.leftTrigger,
    val rightTrigger: ControllerTriggerCalibration = baseline.rightTrigger,
    val state: ControllerCalibrationState = ControllerCalibrationState.DRAFT
) {
    init {
        // Only the DRAFT state is accepted, and any other value makes construction throw.
        require(state == ControllerCalibrationState.DRAFT)
    }

    fun withStickDeadzone(value: Float): ControllerCalibrationDraft {
        val deadzone = value.coerceIn(0.05f, 0.45f)
        return copy(
            horizontalAxis = horizontalAxis.updateForDeadzone(deadzone),
            verticalAxis = verticalAxis.updateForDeadzone(deadzone)
        )
    }

    fun withTriggerActivation(value: Float): ControllerCalibrationDraft {
        val activation = value.coerceIn(0.25f, 0.90f)
        return copy(
            leftTrigger = leftTrigger.updateForActivation(activation),
            rightTrigger = rightTrigger.updateForActivation(activation)
        )
    }

    fun apply(now: Long): ControllerProfile {
        require(now >= baseline.createdAt)
        return baseline.copy(
            schemaVersion = 2,
            horizontalAxis = horizontalAxis,
            verticalAxis = verticalAxis,
            leftTrigger = leftTrigger,
            rightTrigger = rightTrigger,
            updatedAt = now,
            userEdited = true
        )
    }

    fun cancel(): ControllerProfile = baseline

    /**
     * Sets the shared deadzone and raises activation to at least the deadzone plus 0.12, capped at
     * 0.90. Release stays between the deadzone and 0.75. For example, deadzone 0.2 with activation
     * 0.25 and release 0.5 gives activation 0.32 and release 0.26.
     */
    private fun ControllerAxisCalibration.updateForDeadzone(value: Float): ControllerAxisCalibration =
        copy(
            deadzone = value,
            activationThreshold = maxOf(value, activationThreshold, value + 0.12f).coerceAtMost(0.90f),
            releaseThreshold = minOf(releaseThreshold, value + 0.06f).coerceIn(value, 0.75f)
        )

    private fun ControllerTriggerCalibration.updateForActivation(
        value: Float
    ): ControllerTriggerCalibration {
        // Activation never drops below the trigger's rest value, and release is pulled down so it
        // never exceeds activation.
        val activation = maxOf(rest, value)
        return copy(
            activationThreshold = activation,
            releaseThreshold = minOf(releaseThreshold, activation)
        )
    }
}
