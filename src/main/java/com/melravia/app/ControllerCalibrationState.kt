/*
 * Lists the lifecycle states of a calibration; the draft class accepts only DRAFT.
 */
package com.melravia.app

enum class ControllerCalibrationState {
    DRAFT,
    APPLIED,
    CANCELLED
}
