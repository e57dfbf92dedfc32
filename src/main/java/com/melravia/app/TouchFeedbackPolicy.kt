/*
 * Small touch-feedback rules: haptics become OFF when disabled, and a control is pressed if any
 * mapped input is.
 */
package com.melravia.app

object TouchFeedbackPolicy {
    fun resolveHapticStrength(
        enabled: Boolean,
        configured: HapticStrength,
    ): HapticStrength = if (enabled) configured else HapticStrength.OFF

    /**
     * An empty mapping never counts as pressed.
     */
    fun isPressed(
        mappedInputs: Set<Int>,
        pressedInputs: Set<Int>,
    ): Boolean = mappedInputs.any { it in pressedInputs }
}
