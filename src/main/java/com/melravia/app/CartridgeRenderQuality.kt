package com.melravia.app

import kotlin.math.ceil

/**
 * User-selectable cartridge rendering quality.  HIGH renders at the native
 * size with FXAA and 4x MSAA; LOW renders at a reduced scale without FXAA,
 * with 2x MSAA and lightweight materials.
 */
enum class CartridgeRenderQuality(
    val fxaaEnabled: Boolean,
    val internalRenderScale: Float,
    val lightweightMaterials: Boolean,
    val msaaSamples: Int
) {
    HIGH(true, 1.0f, false, 4),
    LOW(false, 0.8f, true, 2);

    /** Scales the base size and rounds it up to a multiple of 16 pixels,
     * never going below 16.  HIGH keeps the base size unchanged. */
    fun targetSize(base: Int): Int {
        // HIGH skips rounding and the 16 minimum, so any base is returned unchanged.
        if (this == HIGH) return base
        // Float math, then round up: 1001 * 0.8 = 800.8, / 16 = 50.05, ceil 51, giving 816.
        val scaled = ceil(base * internalRenderScale / 16.0f).toInt() * 16
        return scaled.coerceAtLeast(16)
    }

    companion object {
        /**
         * Matches enum names exactly; null or unknown text gives HIGH.
         */
        fun decode(value: String?): CartridgeRenderQuality =
            entries.firstOrNull { it.name == value } ?: HIGH
    }
}
