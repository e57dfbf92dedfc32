package com.melravia.app

/**
 * As a data class, equality compares every field, including sequence and timestamp.
 */
data class ControllerDiagnosticEvent(
    val sequence: Long,
    val timestamp: Long,
    val deviceId: Int,
    val deviceName: String,
    val profileKey: String,
    val rawInput: String,
    val analogValues: Map<ControllerAnalogControl, Float>,
    val controls: Set<ControllerControl>,
    val actions: Set<ControllerAction>,
    val pressed: Set<ControllerAction>,
    val released: Set<ControllerAction>,
    val validIntent: Boolean
)
