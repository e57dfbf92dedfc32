/*
 * Lists the outcomes that advancing a calibration step can report.
 */
package com.melravia.app

enum class ControllerCalibrationAdvanceResult {
    RANGE_STARTED,
    APPLIED,
    NEED_MORE_SAMPLES,
    NOT_ACTIVE,
    DEVICE_MISSING,
}
