/*
 * Lists the four outcomes a controller vibration request can report.
 */
package com.melravia.app

internal enum class ControllerVibrationResult {
    STARTED,

    UNSUPPORTED,

    DEVICE_MISSING,

    FAILED,
}
