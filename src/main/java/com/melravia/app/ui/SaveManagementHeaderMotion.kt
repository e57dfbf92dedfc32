/*
 * Scrolls a header text that is wider than its slot, in a loop of pause, scroll out, pause, scroll
 * back. With 100px of overflow at 50px/s each scroll takes 2000 ms, so one cycle lasts 7000 ms.
 */
package com.melravia.app.ui

internal object SaveManagementHeaderMotion {
    const val PAUSE_MS = 1_500.0

    fun offset(elapsedMs: Long, overflow: Float, pixelsPerSecond: Float): Float {
        // With no overflow or no speed, the text stays at offset zero.
        if (overflow <= 0f || pixelsPerSecond <= 0f) return 0f
        val scroll = overflow.toDouble() / pixelsPerSecond * 1_000.0
        // Pause, scroll out, pause, scroll back.
        val cycle = PAUSE_MS + scroll + PAUSE_MS + scroll
        val local = elapsedMs.coerceAtLeast(0L) % cycle
        return when {
            local < PAUSE_MS -> 0f
            local < PAUSE_MS + scroll -> ((local - PAUSE_MS) / scroll * overflow).toFloat()
            local < PAUSE_MS + scroll + PAUSE_MS -> overflow
            else -> (overflow * (1.0 - (local - PAUSE_MS - PAUSE_MS - scroll) / scroll)).toFloat()
        }.coerceIn(0f, overflow).toFloat()
    }
}
