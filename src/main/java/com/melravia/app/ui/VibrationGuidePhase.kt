/*
 * Phases that the vibration guide moves through, as set by VibrationGuideState.
 */
package com.melravia.app.ui

internal enum class VibrationGuidePhase { IDLE, TESTED, HELP, MANUAL, RETURNED }
