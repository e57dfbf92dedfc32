/*
 * Value record for one connected controller; data-class equality compares every field, including
 * the axes list.
 */
package com.melravia.app

data class ConnectedControllerDevice(
    val deviceId: Int,
    val identity: ControllerDeviceIdentity,
    val profile: ControllerProfile,
    val axes: List<ControllerAxisDescriptor>,
    val hasVibrator: Boolean,
    val preferred: Boolean,
)
