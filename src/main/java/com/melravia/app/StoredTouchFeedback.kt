/*
 * Rebuilds the touch feedback setting from a stored strength name and an optional switch.
 */
package com.melravia.app

internal data class StoredTouchFeedback(
    val enabled: Boolean,
    val onStrength: HapticStrength
) {
    companion object {
        fun decode(strengthName: String?, explicitSwitch: Boolean?): StoredTouchFeedback {
            // An unknown or null name falls back to STANDARD.
            val strength = HapticStrength.entries
                .firstOrNull { it.name == strengthName }
                ?: HapticStrength.STANDARD
            return StoredTouchFeedback(
                enabled = explicitSwitch ?: (strength != HapticStrength.OFF),
                onStrength = if (strength == HapticStrength.OFF) HapticStrength.STANDARD else strength
            )
        }
    }
}
