/*
 * Reports the current sampling phase and how many readings that phase has collected.
 */
package com.melravia.app

data class ControllerCalibrationSamplingStatus(
    val phase: ControllerCalibrationSamplingPhase,
    val sampleCount: Int
)
