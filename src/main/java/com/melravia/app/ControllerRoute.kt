/*
 * Record of one device's input as resolved against its profile: actions pressed and released,
 * analog values, physical controls, mapped actions and whether takeover is allowed.
 */
package com.melravia.app

data class ControllerRoute(
    val deviceId: Int,
    val identity: ControllerDeviceIdentity,
    val profile: ControllerProfile,
    val pressed: Set<ControllerAction> = emptySet(),
    val released: Set<ControllerAction> = emptySet(),
    val validIntent: Boolean = false,
    val description: String,
    val rawInput: String,
    val analogValues: Map<ControllerAnalogControl, Float> = emptyMap(),
    val controls: Set<ControllerControl>,
    val mappedActions: Set<ControllerAction>,
    val takeoverEligible: Boolean
)
