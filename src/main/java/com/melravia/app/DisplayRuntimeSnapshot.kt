/*
 * Holds one reading of the renderer state decoded from a native LongArray, plus derived flags and
 * a one-line diagnostic string. fromNative reads fields by fixed index and returns unavailable()
 * when the array is too short. diagnosticSummary turns both filters into preset labels through
 * DisplayPreset.from.
 */
package com.melravia.app

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

data class DisplayRuntimeSnapshot(
    val rendererPath: RendererPath,
    val requestedFilter: VideoFilter,
    val effectiveFilter: VideoFilter,
    val surfaceWidth: Int,
    val surfaceHeight: Int,
    val viewportWidth: Int,
    val viewportHeight: Int,
    val failureReason: RendererFailureReason
) {
    /**
     * True only for the SOFTWARE_FALLBACK path. PENDING and every other path give false.
     */
    val fallbackApplied: Boolean
        get() = rendererPath == RendererPath.SOFTWARE_FALLBACK

    /**
     * A zero in either dimension makes this false, as in the unavailable() snapshot.
     */
    val validSurface: Boolean
        get() = surfaceWidth > 0 && surfaceHeight > 0

    /**
     * DisplayPreset.from throws if either filter has no matching preset. The failure suffix is
     * added only when a reason other than NONE is set.
     */
    fun diagnosticSummary(): String = buildString {
        append(rendererPath.label)
        append(" · 请求")
        append(DisplayPreset.from(requestedFilter).label)
        append(" · 实际")
        append(DisplayPreset.from(effectiveFilter).label)
        append(" · Surface ")
        append(surfaceWidth)
        append('×')
        append(surfaceHeight)
        append(" · 画面 ")
        append(viewportWidth)
        append('×')
        append(viewportHeight)
        if (failureReason != RendererFailureReason.NONE) {
            append(" · ")
            append(failureReason.label)
        }
    }

    companion object {
        /**
         * Indices 0 to 7 hold path, requested filter, effective filter, surface width and height,
         * viewport width and height, and failure reason. Entries past index 7 are ignored.
         */
        private const val FIELD_COUNT = 8

        /**
         * Example: a width of -5 becomes 0, and 3000000000 becomes 2147483647. Enum codes are
         * truncated by toInt() without any clamping.
         */
        fun fromNative(values: LongArray): DisplayRuntimeSnapshot {
            if (values.size < FIELD_COUNT) return unavailable()
            // Native sizes are clamped into the non-negative Int range.
            return DisplayRuntimeSnapshot(
                rendererPath = RendererPath.fromNative(values[0].toInt()),
                requestedFilter = VideoFilter.fromNativeMode(values[1].toInt()),
                effectiveFilter = VideoFilter.fromNativeMode(values[2].toInt()),
                surfaceWidth = values[3].coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                surfaceHeight = values[4].coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                viewportWidth = values[5].coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                viewportHeight = values[6].coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                failureReason = RendererFailureReason.fromNative(values[7].toInt())
            )
        }

        /**
         * Placeholder used before native data arrives or when it is malformed. Zero sizes make
         * validSurface false, and the PENDING path makes fallbackApplied false.
         */
        fun unavailable(): DisplayRuntimeSnapshot {
            return DisplayRuntimeSnapshot(
                rendererPath = RendererPath.PENDING,
                requestedFilter = VideoFilter.CLEAR_PIXELS,
                effectiveFilter = VideoFilter.CLEAR_PIXELS,
                surfaceWidth = 0,
                surfaceHeight = 0,
                viewportWidth = 0,
                viewportHeight = 0,
                failureReason = RendererFailureReason.NONE
            )
        }
    }
}
