/*
 * Names the two sampling stages: controls held still, then controls moved through their range.
 */
package com.melravia.app

enum class ControllerCalibrationSamplingPhase {
    REST,
    RANGE
}
