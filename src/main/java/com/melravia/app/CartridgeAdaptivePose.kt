/*
 * Turns a stream of 3x3 rotation matrices into a two-value tilt measured from a calibration pose,
 * which slowly follows the device while it is held still. The first valid matrix becomes the
 * calibration. Each update converts the matrix to a (w, x, y, z) quaternion, measures angular
 * speed against the previous sample and tracks how long the pose has stayed near an anchor. After
 * enough stillness the calibration is moved by bisection so that the tilt decays exponentially.
 * Timestamps are in nanoseconds and should increase; reset makes the next update recalibrate.
 */
package com.melravia.app

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt

class CartridgeAdaptivePose {
    private var base: FloatArray? = null
    private var previous: FloatArray? = null
    private var timestampNs = 0L
    /**
     * Seconds of slow motion so far, capped at 2 and reset to 0 whenever the anchor moves.
     */
    private var stableSeconds = 0f
    private var stableAnchor: FloatArray? = null

    fun reset() {
        base = null
        previous = null
        timestampNs = 0L
        stableSeconds = 0f
        stableAnchor = null
    }

    fun update(matrix: FloatArray, time: Long): Pair<Float, Float> {
        // Invalid input returns (0, 0) and leaves all state as it was, including the timestamp.
        if (matrix.size != 9 || matrix.any { !it.isFinite() }) return 0f to 0f
        val current = quaternion(matrix)
        // dt is 0 on the first call and clamped to [0, 0.1] s, so a 250 ms gap counts as 0.1 s and
        // a backwards timestamp counts as 0.
        val dt = if (timestampNs == 0L) 0f else ((time - timestampNs) / 1_000_000_000f).coerceIn(0f, 0.10f)
        timestampNs = time
        // copyOf keeps base separate from the arrays shared by previous and stableAnchor, because
        // the copyInto below overwrites it in place.
        val calibration = base ?: current.copyOf().also { base = it }
        val last = previous ?: current
        // Speed is in degrees per second; for example, 0.5° over 0.02 s gives 25°/s.
        val speed = if (dt > 0f) angle(last, current) / dt else 0f
        val anchor = stableAnchor ?: current.also { stableAnchor = it }
        when {
            // At speeds from 6 to 20°/s, with the anchor still near, stableSeconds is left
            // unchanged.
            speed >= 20f || angle(anchor, current) > 0.8f -> { stableAnchor = current; stableSeconds = 0f }
            speed < 6f -> stableSeconds = (stableSeconds + dt).coerceAtMost(2f)
        }
        // Blends the quaternions linearly, then normalizes. side flips current so the blend takes
        // the short way, since q and -q are the same rotation.
        fun candidate(base: FloatArray, current: FloatArray, side: Float, factor: Float): FloatArray =
            normalize(FloatArray(4) { base[it] + (side * current[it] - base[it]) * factor })

        fun magnitude(rotation: FloatArray, candidate: FloatArray): Float {
            val (x, y) = CartridgeMotionMath.orientationTilt(this.matrix(candidate), rotation)
            return max(abs(x), abs(y))
        }

        if (stableSeconds >= 0.35f && dt > 0f && speed < 6f) {
            val side = if (dot(calibration, current) < 0f) -1f else 1f
            // With dt 0.02, exp(-0.02/1.6) ≈ 0.9876, so the tilt shrinks about 1.2% per step, with
            // a time constant of 1.6 s.
            val target = magnitude(matrix, calibration) * exp(-dt / 1.6f)
            // Move the calibration toward the current pose just far enough that the tilt decays to the target.
            var lo = 0f; var hi = 1f
            // Twelve halvings narrow the blend factor to 1/4096. Keeping hi leans toward the
            // factor whose tilt did not exceed the target.
            repeat(12) {
                val middle = (lo + hi) * 0.5f
                if (magnitude(matrix, candidate(calibration, current, side, middle)) > target) lo = middle else hi = middle
            }
            candidate(calibration, current, side, hi).copyInto(calibration)
        }
        previous = current
        return CartridgeMotionMath.orientationTilt(this.matrix(calibration), matrix)
    }

    private fun dot(a: FloatArray, b: FloatArray): Float =
        a.indices.sumOf { (a[it] * b[it]).toDouble() }.toFloat()

    /**
     * |dot| treats q and -q as equal. For example, a dot of 0.99996 gives 2·acos ≈ 1.02°.
     */
    private fun angle(a: FloatArray, b: FloatArray): Float {
        val d = abs(dot(a, b)).coerceIn(0f, 1f)
        return Math.toDegrees((2f * acos(d)).toDouble()).toFloat()
    }

    private fun normalize(q: FloatArray): FloatArray {
        val length = sqrt(dot(q, q)).coerceAtLeast(1e-5f)
        for (i in q.indices) q[i] /= length
        return q
    }

    /**
     * m is row-major. The largest of the four diagonal sums, which are 4w², 4x², 4y² and 4z² for a
     * rotation, is the divisor source, so d stays large. The identity matrix gives (1, 0, 0, 0).
     */
    private fun quaternion(m: FloatArray): FloatArray {
        val m00 = m[0]; val m01 = m[1]; val m02 = m[2]; val m10 = m[3]; val m11 = m[4]; val m12 = m[5]; val m20 = m[6]; val m21 = m[7]; val m22 = m[8]
        val values = floatArrayOf(
            1f + m00 + m11 + m22,
            1f + m00 - m11 - m22,
            1f - m00 + m11 - m22,
            1f - m00 - m11 + m22,
        )
        var best = 0
        for (i in 1..3) if (values[i] > values[best]) best = i
        val scale = sqrt(values[best].coerceAtLeast(0f)) * 0.5f
        val d = (4f * scale).coerceAtLeast(1e-5f)
        val q = when (best) {
            0 -> floatArrayOf(scale, (m21 - m12) / d, (m02 - m20) / d, (m10 - m01) / d)
            1 -> floatArrayOf((m21 - m12) / d, scale, (m01 + m10) / d, (m02 + m20) / d)
            2 -> floatArrayOf((m02 - m20) / d, (m01 + m10) / d, scale, (m12 + m21) / d)
            else -> floatArrayOf((m10 - m01) / d, (m02 + m20) / d, (m12 + m21) / d, scale)
        }
        return normalize(q)
    }

    private fun matrix(q: FloatArray): FloatArray {
        val w = q[0]; val x = q[1]; val y = q[2]; val z = q[3]
        return floatArrayOf(
            1f - 2f * (y * y + z * z), 2f * (x * y - z * w), 2f * (x * z + y * w),
            2f * (x * y + z * w), 1f - 2f * (x * x + z * z), 2f * (y * z - x * w),
            2f * (x * z - y * w), 2f * (y * z + x * w), 1f - 2f * (x * x + y * y),
        )
    }
}
