/*
 * Path a haptic request took, or the reason it was not delivered.
 */
package com.melravia.app

enum class UiHapticRoute {
    NOT_REQUESTED,
    VIBRATOR_PRESET,
    VIBRATOR_PULSE,
    VIEW,
    SYSTEM_TOUCH_FEEDBACK_DISABLED,
    NO_VIBRATOR,
    FAILED
}
