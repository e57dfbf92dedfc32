/*
 * Maps a carousel slot's relative position to a brightness between 0.76 and 1.
 */
package com.melravia.app

import kotlin.math.abs
import kotlin.math.pow

/** Darkens receding cartridges without hiding them. */
object CartridgeSideBrightnessPolicy {
    const val REAR_BRIGHTNESS = 0.76f

    fun forRelativePosition(relativePosition: Float): Float {
        if (relativePosition.isInfinite() || relativePosition.isNaN()) return 1f
        val distance = abs(relativePosition).coerceIn(0f, 1f)
        val remaining = 1f - distance
        // For position 0.5, eased ≈ 0.34, the smoothstep ≈ 0.27 and the result ≈ 0.825. Non-finite
        // input returns full brightness.
        val eased = remaining.pow(1.55f)
        val smooth = eased * eased * (3f - 2f * eased)
        return REAR_BRIGHTNESS + (1f - REAR_BRIGHTNESS) * smooth
    }
}
