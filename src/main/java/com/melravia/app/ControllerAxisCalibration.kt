/*
 * Validates axis tuning so that the deadzone ≤ releaseThreshold ≤ activationThreshold ≤ 1.
 */
package com.melravia.app

data class ControllerAxisCalibration(
    val center: Float = 0f,
    val deadzone: Float = 0.18f,
    val activationThreshold: Float = 0.35f,
    val releaseThreshold: Float = 0.22f,
    val sensitivity: Float = 1f,
    val inverted: Boolean = false,
) {
    init {
        require(center in -1f..1f)
        require(deadzone in 0f..0.75f)
        require(activationThreshold in deadzone..1f)
        // With the defaults, an axis activates at 0.35 but stays active down to 0.22, which gives
        // a hysteresis band.
        require(releaseThreshold in deadzone..activationThreshold)
        require(sensitivity in 0.25f..2f)
    }
}
