/*
 * Detects a shake from three-axis readings. Readings with a magnitude below 7, and any reading
 * within 2.5 s of the last firing, are ignored and leave the state unchanged.
 */
package com.melravia.app

/** Fires on a strong back-and-forth shake, then rests for 2.5 s. */
class MimiShakeGate {
    private var previous = doubleArrayOf(0.0, 0.0, 0.0)
    private var peakAt = -10_000L
    private var firedAt = -10_000L

    fun sample(x: Double, y: Double, z: Double, time: Long): Boolean {
        val magnitude = Math.sqrt(x * x + y * y + z * z)
        if (magnitude < 7.0 || time - firedAt < 2_500L) return false
        // Each strong reading becomes the new peak. The gate fires only when a reading points
        // against the previous peak (dot product below −20) and arrives 100–650 ms after it.
        val reversal = previous[0] * x + previous[1] * y + previous[2] * z < -20.0
        val interval = time - peakAt
        previous = doubleArrayOf(x, y, z)
        peakAt = time
        if (!reversal || interval !in 100..650) return false
        firedAt = time
        return true
    }

    fun reset() {
        previous = doubleArrayOf(0.0, 0.0, 0.0)
        peakAt = -10_000L
        firedAt = -10_000L
    }
}
