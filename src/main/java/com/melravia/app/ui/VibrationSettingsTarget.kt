/*
 * Settings screens that VibrationGuideState.openSettings tries, in the order declared.
 */
package com.melravia.app.ui

internal enum class VibrationSettingsTarget {
    SOUND,
    HOME,
}
