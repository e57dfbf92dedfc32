/*
 * Resamples interleaved stereo 16-bit audio by linear interpolation between neighbouring frames,
 * and keeps streaming across calls. A fractional cursor counts source frames since the last reset.
 * The last frame of each block is kept, so the next block can interpolate across the boundary.
 * Changing the speed scales the step and resets this state.
 */
package com.melravia.app

import kotlin.math.floor
import kotlin.math.roundToInt

class StereoLinearResampler(
    private val sourceRate: Int,
    private val outputRate: Int
) {
    init {
        require(sourceRate > 0 && outputRate > 0)
    }

    private var sourceFrameCursor = 0.0
    private var playbackSpeed = 1
    /**
     * This is the number of source frames advanced per output frame; for example, 48000 to 48000
     * at speed 2 gives 2.0.
     */
    private var sourceStep = sourceRate.toDouble() / outputRate

    private var totalInputFrames = 0L
    private var hasPreviousFrame = false
    private var previousLeft: Short = 0
    private var previousRight: Short = 0

    fun reset() {
        sourceFrameCursor = 0.0
        totalInputFrames = 0L
        hasPreviousFrame = false
        previousLeft = 0
        previousRight = 0
    }

    fun setPlaybackSpeed(speed: Int) {
        require(speed in 1..4)
        if (playbackSpeed == speed) return
        playbackSpeed = speed
        sourceStep = sourceRate.toDouble() * speed / outputRate
        reset()
    }

    fun process(input: ShortArray, inputSamples: Int, output: ShortArray): Int {
        // Clearing the low bit drops a trailing odd sample, so that only whole frames are used;
        // for example, 7 samples become 3 frames.
        val usableInput = inputSamples.coerceAtMost(input.size) and 1.inv()
        val inputFrames = usableInput / 2
        if (inputFrames == 0 || output.size < 2) return 0

        val firstFrame = totalInputFrames
        val endFrame = totalInputFrames + inputFrames
        var outputIndex = 0
        // The loop stops one frame short of the end, because the upper neighbour must exist. The
        // leftover cursor position carries into the next call, and the loop also stops if the
        // output fills.
        while (sourceFrameCursor < endFrame - 1L && outputIndex + 1 < output.size) {
            val lowerFrame = floor(sourceFrameCursor).toLong()
            val upperFrame = lowerFrame + 1L
            val fraction = sourceFrameCursor - lowerFrame
            output[outputIndex++] = interpolate(
                sampleAt(input, inputFrames, firstFrame, lowerFrame, left = true),
                sampleAt(input, inputFrames, firstFrame, upperFrame, left = true),
                fraction
            )
            output[outputIndex++] = interpolate(
                sampleAt(input, inputFrames, firstFrame, lowerFrame, left = false),
                sampleAt(input, inputFrames, firstFrame, upperFrame, left = false),
                fraction
            )
            sourceFrameCursor += sourceStep
        }

        previousLeft = input[usableInput - 2]
        previousRight = input[usableInput - 1]
        hasPreviousFrame = true
        totalInputFrames += inputFrames
        return outputIndex
    }

    private fun sampleAt(
        input: ShortArray,
        inputFrames: Int,
        firstFrame: Long,
        frame: Long,
        left: Boolean
    ): Short = if (frame == firstFrame - 1L && hasPreviousFrame) {
        // The frame just before this block comes from the last frame saved by the previous call.
        if (left) previousLeft else previousRight
    } else {
        // Frames outside the block, for example after a call stopped on a full output buffer, are
        // clamped to its first or last frame.
        val localFrame = (frame - firstFrame).toInt().coerceIn(0, inputFrames - 1)
        input[localFrame * 2 + if (left) 0 else 1]
    }

    private fun interpolate(first: Short, second: Short, fraction: Double): Short =
        (first.toDouble() + (second.toDouble() - first.toDouble()) * fraction)
            .roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
}
