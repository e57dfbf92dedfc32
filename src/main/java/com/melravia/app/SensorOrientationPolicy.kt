/*
 * Sensor-driven orientation choices: portrait or landscape.
 */
package com.melravia.app

enum class SensorOrientationPolicy {
    SENSOR_PORTRAIT,
    SENSOR_LANDSCAPE
}
