package com.melravia.app

import kotlin.math.abs
import kotlin.math.atanh
import kotlin.math.sign
import kotlin.math.tanh

/** Pure motion curves for tilt feedback. */
object CartridgeMotionMath {
    const val MAX_TILT = 26f
    private const val SENSOR_DEADZONE_DEGREES = 0.35f
    private const val RESPONSE_GAIN = 1.35f
    private const val MODEL_TILT_GAIN = 9f
    private const val TILT_DEADZONE_RADIANS = 0.08f
    private const val BACKGROUND_PARALLAX_PER_DEGREE = 3.6f

    /** Adds the sensor rotation to the model yaw and roll of every slot. */
    fun applyTilt(
        frame: CartridgePresentationFrame,
        yaw: Float,
        pitch: Float,
    ): CartridgePresentationFrame = frame.copy(
        slots = frame.slots.map { slot ->
            slot.copy(
                transform = slot.transform.copy(
                    modelYaw = slot.transform.modelYaw + yaw,
                    modelRoll = slot.transform.modelRoll - pitch,
                ),
            )
        },
    )

    /** Returns a background translation opposite to the clamped tilt. */
    fun parallax(yaw: Float, pitch: Float): Pair<Float, Float> {
        val clampedYaw = yaw.coerceIn(-MAX_TILT, MAX_TILT)
        val clampedPitch = pitch.coerceIn(-MAX_TILT, MAX_TILT)
        // At full tilt the background moves 26 × 3.6 = 93.6 units against the tilt direction.
        return -clampedYaw * BACKGROUND_PARALLAX_PER_DEGREE to
            -clampedPitch * BACKGROUND_PARALLAX_PER_DEGREE
    }

    /** Derives yaw and pitch tilt from the rotation of the current 3x3 matrix relative to the base one. */
    fun orientationTilt(base: FloatArray, current: FloatArray): Pair<Float, Float> {
        // Wrong-sized or non-finite matrices give no tilt rather than spreading NaN into the
        // result.
        if (base.size != 9 || current.size != 9 || base.any(Float::isInfinite) || base.any(Float::isNaN) ||
            current.any(Float::isInfinite) || current.any(Float::isNaN)
        ) return 0f to 0f
        // Element (row, column) of base transposed times current, with both read as row-major 3x3
        // matrices.
        fun dot(row: Int, column: Int): Float {
            var sum = 0.0
            for (axis in 0..2) sum += (base[axis * 3 + row] * current[axis * 3 + column]).toDouble()
            return sum.toFloat()
        }
        val rollDegrees = Math.toDegrees(kotlin.math.atan2(dot(0, 2), dot(2, 2)).toDouble()).toFloat()
        val horizontal = kotlin.math.sqrt(dot(1, 0) * dot(1, 0) + dot(1, 1) * dot(1, 1))
        val pitchDegrees = Math.toDegrees(
            kotlin.math.atan2(-dot(1, 2), horizontal).toDouble(),
        ).toFloat()
        // Both angles are negated and passed through the response curve, so each stays within
        // ±MAX_TILT.
        return response(-rollDegrees) to response(-pitchDegrees)
    }

    /** Soft deadzone followed by a tanh curve that saturates at MAX_TILT. */
    fun response(angle: Float): Float {
        if (angle.isInfinite() || angle.isNaN()) return 0f
        // Example: angle 10 gives overflow 9.65, then 9.65 × 1.35 / 26 ≈ 0.501, tanh ≈ 0.463, and
        // a result of about 12.0.
        val overflow = (abs(angle) - SENSOR_DEADZONE_DEGREES).coerceAtLeast(0f)
        val visualRadians = overflow * RESPONSE_GAIN / MAX_TILT
        return angle.sign * MAX_TILT * tanh(visualRadians)
    }

    /** Inverse of [response] for displayed tilts below MAX_TILT. */
    fun inverseResponse(value: Float): Float {
        if (value == 0f || value.isInfinite() || value.isNaN()) return 0f
        // The ratio is capped below 1 because atanh(1) is infinite. Any nonzero input maps back to
        // at least the deadzone.
        val ratio = (abs(value) / MAX_TILT).coerceAtMost(0.999999f)
        val visualRadians = atanh(ratio.toDouble()).toFloat()
        val overflow = visualRadians * (MAX_TILT / RESPONSE_GAIN)
        return value.sign * (SENSOR_DEADZONE_DEGREES + overflow)
    }

    /** Returns a signed degree angle, or null when the vector is not finite or too short. */
    fun pitchAngle(screenY: Float, screenZ: Float): Float? {
        if (screenY.isInfinite() || screenY.isNaN() || screenZ.isInfinite() || screenZ.isNaN()) return null
        // Vectors shorter than length 1 are rejected.
        if (screenY * screenY + screenZ * screenZ < 1f) return null
        return Math.toDegrees(
            kotlin.math.atan2(-screenZ, screenY).toDouble(),
        ).toFloat()
    }

    /** Wraps the angle change into [-180, 180) and flips its sign before the response curve. */
    fun relativePitch(angle: Float, origin: Float): Float {
        if (angle.isInfinite() || angle.isNaN() || origin.isInfinite() || origin.isNaN()) {
            return 0f
        }
        // Adding 540 keeps the remainder non-negative for changes above -540. Example: angle 170,
        // origin -170 gives 880 % 360 - 180 = -20.
        val change = (angle - origin + 540f) % 360f - 180f
        return response(-change)
    }

    /** Ignores small gravity deltas, then clamps the response to the given limit. */
    fun tilt(gravityDelta: Float, limit: Float): Float {
        // Deltas under 0.08 radians in magnitude give zero. Larger ones are scaled by 9 before the
        // curve and then clamped.
        if (gravityDelta.isInfinite() || gravityDelta.isNaN() ||
            abs(gravityDelta) < TILT_DEADZONE_RADIANS
        ) return 0f
        return response(gravityDelta * MODEL_TILT_GAIN)
            .coerceIn(-limit, limit)
    }

}
