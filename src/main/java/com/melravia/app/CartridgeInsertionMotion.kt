/*
 * Turns elapsed time or insertion progress into animation values for the cartridge.
 * `waitingOffset` gives an idle bob, and `settleOffset` fades that bob out early in the insertion.
 * `frame` eases travel and lamp brightness over separate windows of progress. `transform` wraps a
 * frame into a CartridgeSlotTransform placed at the layout's card centre.
 */
package com.melravia.app

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object CartridgeInsertionMotion {
    const val DURATION_MS = 950L
    const val INSERTION_PITCH = -7f
    const val SLOT_Y = 492f

    fun waitingOffset(elapsedMs: Long): Float {
        // The period is 2600 ms, so the offset starts at 0, reaches -8 at 1300 ms and returns to
        // 0.
        val phase = 2.0 * PI * elapsedMs.coerceAtLeast(0L) / 2_600.0
        return -4f * (1f - cos(phase).toFloat())
    }

    /**
     * Returns the next multiple of 1300 strictly above phase; 500 gives 1300 and 1300 gives 2600.
     */
    fun nextRestPhase(phase: Float): Float =
        (floor(phase / 1_300f) + 1f) * 1_300f

    fun settleOffset(offset: Float, progress: Float): Float =
        offset * (1f - smooth(progress / 0.3f))

    // Smootherstep easing over the clamped range 0..1.
    private fun smooth(value: Float): Float {
        val t = value.coerceIn(0f, 1f)
        return t * t * t * (t * (6f * t - 15f) + 10f)
    }

    fun frame(
        progress: Float,
        travelDistance: Float = CartridgeInsertionLayout
            .from(CartridgeInsertionAlignment())
            .insertionTravel
    ): Frame {
        val current = progress.coerceIn(0f, 1f)
        return Frame(
            travel = travelDistance * smooth((current - 0.15f) / 0.65f),
            pitch = INSERTION_PITCH,
            lamp = smooth((current - 0.91f) / 0.09f)
        )
    }

    fun transform(
        progress: Float,
        layout: CartridgeInsertionLayout = CartridgeInsertionLayout.from(CartridgeInsertionAlignment())
    ): CartridgeSlotTransform {
        val current = frame(progress, layout.insertionTravel)
        return CartridgeSlotTransform(
            0f,
            layout.cardCenterX,
            // The card moves down by the eased travel distance.
            layout.cardCenterY + current.travel,
            2.07f,
            0f,
            0f,
            0f,
            0f,
            -current.pitch,
            0f,
            1f,
            2000f,
            true,
            true
        )
    }

    data class Frame(
        val travel: Float,
        val pitch: Float,
        val lamp: Float
    )
}
