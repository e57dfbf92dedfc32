/*
 * Settings for turning a trigger's analog value into a press. The init block rejects any
 * out-of-range setting.
 */
package com.melravia.app

data class ControllerTriggerCalibration(
    val rest: Float = 0f,
    val activationThreshold: Float = 0.55f,
    val releaseThreshold: Float = 0.35f,
    val sensitivity: Float = 1f
) {
    init {
        require(rest in 0f..1f)
        // Requiring rest <= release <= activation <= 1 keeps a gap between the thresholds; the
        // defaults are 0.35 and 0.55.
        require(releaseThreshold in rest..1f)
        require(activationThreshold in releaseThreshold..1f)
        require(sensitivity in 0.25f..2f)
    }
}
