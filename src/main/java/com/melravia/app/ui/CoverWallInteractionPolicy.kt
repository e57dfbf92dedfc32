package com.melravia.app.ui

import com.melravia.app.LibraryOrderPolicy

/**
 * Pure interaction rules for the cover wall: control boxes, easing and drag reordering.
 * The view layer owns drawing and touch dispatch.
 */
object CoverWallInteractionPolicy {
    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val centerX: Float get() = (left + right) / 2f
        val centerY: Float get() = (top + bottom) / 2f
        /**
         * Half-open, so a point on a shared right or bottom edge falls in only one box.
         */
        fun contains(x: Float, y: Float): Boolean =
            x >= left && x < right && y >= top && y < bottom
    }

    const val EDGE_DWELL_MS = 320L
    const val LIFT_MS = 150L
    const val LAND_MS = 180L

    /** Compact remove control in the top-right corner, inset by a margin and limited to the card. */
    fun removeVisual(left: Float, top: Float, right: Float, bottom: Float, unit: Float): Box {
        val margin = 6f * unit
        val width = minOf(40f * unit, right - left - margin * 2f)
        val height = minOf(28f * unit, bottom - top - margin * 2f)
        val rightEdge = right - margin
        val topEdge = top + margin
        return Box(rightEdge - width, topEdge, rightEdge, topEdge + height)
    }

    /** Square hit area in the top-right corner, at most 48 units and never larger than the card. */
    fun removeHit(left: Float, top: Float, right: Float, bottom: Float, unit: Float): Box {
        // Larger than the visual control (48 against 40 by 28 units) and anchored to the card
        // corner with no margin, making it easier to hit.
        val size = minOf(48f * unit, minOf(right - left, bottom - top))
        return Box(right - size, top, right, top + size)
    }

    /**
     * Cubic ease-out. Halfway through gives 1 - 0.5³ = 0.875.
     */
    fun ease(elapsed: Long, duration: Long): Float {
        val progress = (elapsed.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
        return 1f - (1f - progress) * (1f - progress) * (1f - progress)
    }

    /** Advance physics at a constant wall-clock rate independent of device refresh rate. */
    fun approach(current: Float, target: Float, frameMs: Long): Float {
        // Snaps once within 0.15, because the exponential approach would otherwise never reach the
        // target.
        if (kotlin.math.abs(current - target) < 0.15f) return target
        // Capping at 50 ms stops a stalled frame from jumping. At 16 ms, factor ≈ 1 - e^(-0.356) ≈
        // 0.30.
        val factor = 1f - kotlin.math.exp(-frameMs.coerceIn(0L, 50L) / 45f)
        return current + (target - current) * factor
    }

    /** Preview the order produced by moving [source] onto the id at [slot]. */
    fun preview(ids: List<String>, source: String, slot: Int): List<String> =
        if (slot in ids.indices) LibraryOrderPolicy.move(ids, source, ids[slot]) else ids

    /** Grid slot under the dragged card, or null when the pointer is outside the grid. */
    fun dropSlot(
        layout: LibraryHomePresentationPolicy.Layout,
        total: Int,
        scroll: Float,
        centerX: Float,
        centerY: Float,
        pointerX: Float,
        pointerY: Float,
        current: Int
    ): Int? {
        if (total <= 0 || !layout.fitsContent || !Box(
                layout.gridLeft,
                layout.gridTop,
                layout.gridRight,
                layout.gridBottom
            ).contains(pointerX, pointerY)
        ) return null
        val relative = centerX - layout.cardStart
        // Half a gap shifts column boundaries to gap midpoints. Scroll is counted in columns.
        val column = kotlin.math.floor((relative + layout.gap / 2f) / layout.columnStep + scroll)
            .toInt().coerceAtLeast(0)
        val row = kotlin.math.floor(
            (centerY - layout.gridTop + layout.gap / 2f) / layout.rowStep
        ).toInt().coerceIn(0, layout.rows - 1)
        val position = layout.position(column, row)
        val candidate = position.coerceIn(0, total - 1)
        // Past the last card, the drop goes to the end without requiring overlap with a card.
        if (position >= total) return candidate
        if (candidate == current) return current
        val left = layout.cardStart + (layout.column(candidate) - scroll) * layout.columnStep
        val top = layout.gridTop + layout.row(candidate) * layout.rowStep
        // The card center must lie inside the target card, inset on every side, before it moves.
        val inset = minOf(layout.gap / 4f, layout.cardWidth * 0.06f, layout.cardHeight * 0.06f)
        val insideCard = Box(
            left + inset, top + inset,
            left + layout.cardWidth - inset, top + layout.cardHeight - inset
        ).contains(centerX, centerY)
        // Outside the inset area the card keeps its slot, so hovering over gaps does not make the
        // order flicker.
        return if (insideCard) candidate else current
    }
}
