package com.melravia.app

/** Timing of the specular sweep, derived from elapsed time. */
object CartridgeSweepPolicy {
    private const val ORIGINAL_GRAIN_SWEEP_GAIN = 8f

    fun progress(
        quality: CartridgeRenderQuality,
        eligible: Boolean,
        elapsedMillis: Long,
    ): Float = if (quality == CartridgeRenderQuality.HIGH && eligible && elapsedMillis >= 0L) {
        // 4 s cycle; the sweep runs during the last 1.6 s of it.
        val phase = elapsedMillis % 4_000L
        // -1 means no sweep. For example, 6,800 ms gives phase 2,800 and progress 0.25.
        if (phase < 2_400L) -1f else (phase - 2_400L) / 1_600f
    } else {
        -1f
    }

    private fun ease(value: Float): Float {
        val x = value.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    /**
     * Ramps over the first and last 22% of progress, holds at 8 between them, and returns 0 for
     * the -1 sentinel.
     */
    fun envelope(progress: Float): Float =
        progress.takeIf { it in 0f..1f }
            ?.let { ease(it / 0.22f) * ease((1f - it) / 0.22f) * ORIGINAL_GRAIN_SWEEP_GAIN }
            ?: 0f
}
