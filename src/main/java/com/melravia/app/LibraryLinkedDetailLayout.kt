/*
 * Computes geometry for a right-anchored panel, scaled from a 1920 by 864 reference size. panel
 * gives the panel's bounds. offset, optionally shaped by ease, gives a horizontal shift for a
 * progress value, and translate applies that shift to every slot of a frame. acceptsAction passes
 * an action only while visible and only when its game id matches the selected one.
 */
package com.melravia.app

import kotlin.math.max

object LibraryLinkedDetailLayout {
    data class Bounds(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    ) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }

    fun panel(
        width: Float,
        height: Float,
        density: Float = 1f,
        insetLeft: Float = 0f,
        insetTop: Float = 0f,
        insetRight: Float = 0f,
        insetBottom: Float = 0f,
    ): Bounds {
        require(width > 0f && height > 0f)
        // scale is the smaller of the two ratios to the reference, and density keeps the margin
        // and gap at 16 dp or more; for example, 960x864 at density 1 gives scale 0.5, margin 16,
        // panel width 424 and left 520.
        val scale = minOf(width / 1_920f, height / 864f)
        val margin = max(32f * scale, 16f * density)
        val verticalGap = max(30f * scale, 16f * density)
        val right = width - insetRight - margin
        val panelWidth = minOf(
            max(848f * scale, 400f * density),
            (width - insetLeft - insetRight - margin * 2f).coerceAtLeast(1f),
        )
        val top = insetTop + verticalGap
        // bottom is held at least one unit below top, so height stays positive on short screens.
        return Bounds(
            left = right - panelWidth,
            top = top,
            right = right,
            bottom = (height - insetBottom - verticalGap).coerceAtLeast(top + 1f),
        )
    }

    fun offset(width: Float, height: Float, progress: Float): Float {
        require(width > 0f && height > 0f)
        // Scales -440 from the 1920x864 reference into units of the 1280x720 reference and
        // multiplies by the clamped progress; for example, 1920x1080 gives 1 * -440 / 1.5, or
        // about -293.3, at full progress.
        return minOf(width / 1_920f, height / 864f) * -440f / minOf(width / 1_280f, height / 720f) *
            progress.coerceIn(0f, 1f)
    }

    fun translate(
        frame: CartridgePresentationFrame,
        offset: Float,
    ): CartridgePresentationFrame = if (offset == 0f) frame else frame.copy(
        slots = frame.slots.map { slot ->
            slot.copy(
                transform = slot.transform.copy(
                    centerX = slot.transform.centerX + offset,
                ),
            )
        },
    )

    fun ease(fraction: Float): Float {
        val value = fraction.coerceIn(0f, 1f)
        // This is a cubic ease-in-out: 0.25 maps to 0.0625, 0.75 maps to 0.9375, and 0.5 maps to
        // 0.5 from either branch.
        return if (value < 0.5f) {
            4f * value * value * value
        } else {
            1f - (-2f * value + 2f).let { complement -> complement * complement * complement / 2f }
        }
    }

    fun acceptsAction(
        visible: Boolean,
        selectedGameId: String?,
        actionGameId: String,
    ) = visible && selectedGameId == actionGameId
}
