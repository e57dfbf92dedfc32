package com.melravia.app

/** Cadence of the paint light sweep phase. */
object CartridgePaintFlowPolicy {
    const val UPDATE_MS = 48L
    const val CYCLE_MS = 8_000L
    private const val TAU = (Math.PI * 2.0).toFloat()

    /** Returns the radian phase, or -1 when no sweep applies. */
    fun phase(
        quality: CartridgeRenderQuality,
        eligible: Boolean,
        material: CartridgeShellMaterial?,
        elapsedMs: Long,
    ): Float {
        if (!eligible || material != CartridgeShellMaterial.COLOR_SHIFT_PAINT) {
            return -1f
        }
        if (elapsedMs < 0L) return -1f
        // Time is floored to 48 ms steps so the phase moves once per update. Example: 4,030 ms
        // becomes 3,984 ms, which gives about 3.13 radians.
        return (((elapsedMs / UPDATE_MS) * UPDATE_MS) % CYCLE_MS).toFloat() / CYCLE_MS.toFloat() * TAU
    }
}
