/*
 * Computes screen geometry and timing for a library home screen: a paged, horizontally scrolling
 * card grid between two square tool controls, an empty-state slot with its action, cover cropping,
 * touch sizes and scrolling titles. layout turns viewport bounds into a Layout, whose methods map
 * item positions to columns and rows and measure scroll in columns, with one page spanning
 * `columns` columns. emptyLayout places its content between the tool controls of an existing
 * Layout. captureAnchor and restoreAnchor carry a scroll offset across a new id list or Layout by
 * recording an item id and a fractional column offset. No function keeps state between calls.
 */
package com.melravia.app.ui

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

object LibraryHomePresentationPolicy {
    const val COVER_ASPECT = 16f / 10f
    data class ImageBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
    data class EmptyLayout(val slot: ImageBounds, val action: ImageBounds)
    /**
     * Tool coordinates are the centers of the tool controls. When fitsContent is false the grid
     * has zero-size cards and every scroll helper returns 0 or leaves scroll unchanged.
     */
    data class Layout(
        val toolLeft: Float, val toolRight: Float, val toolTop: Float, val toolBottom: Float, val toolSize: Float,
        val gridLeft: Float, val gridTop: Float, val gridBottom: Float, val cardWidth: Float, val cardHeight: Float,
        val gap: Float, val coverHeight: Float, val columns: Int, val rows: Int, val viewportRight: Float,
        val fitsContent: Boolean = true, val cardStart: Float = gridLeft,
    ) {
        val gridRight get() = viewportRight
        val columnStep get() = cardWidth + gap
        val rowStep get() = cardHeight + gap
        val pageSize get() = columns * rows
        /**
         * Positions fill each page row by row, and pages sit side by side. With 3 columns and 2
         * rows, position 7 is on page 1 at slot 1, which gives column 4 and row 0.
         */
        fun column(position: Int) = position / pageSize * columns + position % pageSize % columns
        fun row(position: Int) = position % pageSize / columns
        /**
         * This is the inverse of column and row. For example, position(4, 0) = 1*6 + 0 + 1 = 7.
         */
        fun position(column: Int, row: Int) = column / columns * pageSize + row * columns + column % columns
        /**
         * Only the last page can be partly filled. With total 8, 3 columns and 2 rows, this gives
         * 3 + min(3, 2) = 5 columns.
         */
        fun columnCount(total: Int) = if (total <= 0) 0 else {
            val last = total - 1
            (last / pageSize) * columns + minOf(columns, (last % pageSize) + 1)
        }
        fun pageStart(position: Int) = ((position / pageSize) * columns).toFloat()
        /**
         * The maximum scroll is the first column of the last page, so scrolling stops on a page
         * boundary.
         */
        fun maxScroll(total: Int) = if (total <= 0 || !fitsContent) 0f
        else (((total - 1) / pageSize) * columns).toFloat()
        /**
         * Rounds to the nearest multiple of columns. For example, 4.4 with 3 columns gives
         * floor(1.97)*3 = 3.
         */
        fun snapScroll(current: Float, total: Int) =
            (kotlin.math.floor(current / columns + 0.5f) * columns).coerceIn(0f, maxScroll(total))
        /**
         * A fling faster than 1.2, or a drag longer than 18% of a page, moves one page from the
         * snapped start. With 3 columns, a drag of 0.6 is more than 0.54, so the result goes one
         * page forward.
         */
        fun settleScroll(start: Float, current: Float, velocity: Float, total: Int): Float {
            val delta = current - start
            val direction = when {
                abs(velocity) > 1.2f -> if (velocity > 0f) 1 else -1
                abs(delta) > columns * 0.18f -> if (delta > 0f) 1 else -1
                else -> 0
            }
            return (snapScroll(start, total) + direction * columns).coerceIn(0f, maxScroll(total))
        }
        fun visiblePositions(total: Int, scroll: Float): List<Int> {
            if (total <= 0 || !fitsContent) return emptyList()
            // One extra column on each side is included so that partly visible neighbours are
            // included too. The range is clamped to the columns that exist.
            val first = (floor(scroll).toInt() - 1).coerceAtLeast(0)
            val last = minOf(
                ceil(scroll + (gridRight - gridLeft) / columnStep).toInt() + 1,
                columnCount(total) - 1,
            )
            val positions = mutableListOf<Int>()
            for (column in first..last) {
                for (row in 0 until rows) {
                    val position = position(column, row)
                    if (position < total) positions += position
                }
            }
            return positions
        }
        /**
         * Keeps the current clamped scroll if the card already lies inside the viewport. Otherwise
         * it jumps to the start of the card's page. The 0.00001 tolerance absorbs float error at
         * the edges.
         */
        fun reveal(position: Int, total: Int, current: Float): Float {
            if (!fitsContent) return current
            if (position !in 0 until total) return current.coerceIn(0f, maxScroll(total))
            val clamped = current.coerceIn(0f, maxScroll(total))
            val left = column(position).toFloat()
            val visible = !(left < clamped - 0.00001f) &&
                !(left + cardWidth / columnStep >
                    clamped + (gridRight - gridLeft) / columnStep + 0.00001f)
            return if (visible) clamped else pageStart(position)
        }
    }
    fun layout(
        left: Float, top: Float, right: Float, bottom: Float, unit: Float, labelHeight: Float,
        itemCount: Int = 100, insetLeft: Float = 0f, insetRight: Float = 0f,
    ): Layout {
        // The larger inset is applied to both sides so that the grid stays centred.
        val safeInset = maxOf(insetLeft, insetRight)
        val safeLeft = left + safeInset
        val safeRight = right - safeInset
        require(right > left && bottom > top && unit > 0f && labelHeight > 0f)
        val toolSize = 48f * unit
        val padding = 24f * unit
        val gap = 16f * unit
        val contentTop = top + padding
        val contentBottom = bottom - padding
        val toolLeft = safeLeft + padding
        val toolRight = safeRight - padding
        val gridLeft = toolLeft + toolSize + gap
        val gridRight = toolRight - toolSize - gap
        val availableHeight = contentBottom - contentTop
        // One row when there is a single item, otherwise two.
        val rows = if (itemCount.coerceAtLeast(1) >= 2) 2 else 1
        // This is the cover height each row can hold once the label is removed. Multiplying by
        // COVER_ASPECT turns it into a cover width.
        val heightLimitedWidth = (availableHeight - gap * (rows - 1)) / rows - labelHeight
        val heightLimitedCover = heightLimitedWidth * COVER_ASPECT
        // If a cover or the grid would be narrower than a tool control, the result is a fallback
        // layout with fitsContent false, centred on the viewport.
        if (heightLimitedCover < toolSize || gridRight - gridLeft < toolSize) {
            val centerX = (safeLeft + safeRight) / 2f
            val centerY = (top + bottom) / 2f
            return Layout(
                toolLeft + toolSize / 2f, toolRight - toolSize / 2f, contentTop + toolSize / 2f,
                contentBottom - toolSize / 2f, toolSize, centerX, centerY, centerY, 0f, 0f, gap,
                0f, 1, rows, centerX, false,
            )
        }
        val desiredCard = minOf(144f * unit, heightLimitedCover)
        // With width 824, gap 16 and desiredCard 144, ceil(840/160) gives 6 columns, so each card
        // may come out narrower than desiredCard.
        val maxColumnsByHeight = maxOf(
            ceil((gridRight - gridLeft + gap) / (desiredCard + gap)).toInt(), 1,
        )
        // This caps columns so that none is narrower than a tool control, which gives
        // floor(840/64) = 13 in the same example.
        val minColumnsByWidth = maxOf(
            floor((gridRight - gridLeft + gap) / (toolSize + gap)).toInt(), 1,
        )
        // The third bound is the number of columns the items need, ceil(itemCount/rows). For 100
        // items in 2 rows that is 50, so the example ends with 6 columns.
        val columns = minOf(maxColumnsByHeight, minColumnsByWidth, (itemCount.coerceAtLeast(1) - 1) / rows + 1)
        // In the example, the width share is (824 - 80)/6 = 124, which beats both 180 and the
        // height limit. That gives coverHeight 77.5 and, with label 40, cardHeight 117.5.
        val cardWidth = minOf(
            180f * unit,
            heightLimitedCover,
            (gridRight - gridLeft - gap * (columns - 1)) / columns,
        )
        val coverHeight = cardWidth / COVER_ASPECT
        val cardHeight = coverHeight + labelHeight
        val dataContentHeight = cardHeight * rows + gap * (rows - 1)
        val gridTop = contentTop + (availableHeight - dataContentHeight) / 2f
        val fitsVisibleItems = itemCount.coerceAtLeast(1) <= columns * rows
        val gridContentWidth = columns * cardWidth + (columns - 1) * gap
        // When every item fits on one page, the cards are centred horizontally. Otherwise they
        // start at the left edge of the grid so that paging lines up.
        val cardStart = if (fitsVisibleItems) {
            gridLeft + (gridRight - gridLeft - gridContentWidth) / 2f
        } else gridLeft
        return Layout(
            toolLeft + toolSize / 2f, toolRight - toolSize / 2f, contentTop + toolSize / 2f,
            contentBottom - toolSize / 2f, toolSize, gridLeft, gridTop,
            gridTop + dataContentHeight, cardWidth, cardHeight, gap, coverHeight, columns, rows, gridRight,
            cardStart = cardStart,
        )
    }

    fun controlColor(dark: Boolean, pressed: Boolean): Int =
        NeutralUiTheme.opacity(NeutralUiTheme.surface(dark), if (pressed) 224 else 128)

    fun controlStateChanged(
        oldFocus: Int?, oldPress: Int?, newFocus: Int?, newPress: Int?,
    ): Boolean = oldFocus != newFocus || oldPress != newPress

    /**
     * The usable area spans the outer edges of the tool controls horizontally and lies between
     * them vertically, with a gap on each side.
     */
    fun emptyLayout(
        home: Layout, unit: Float, labelWidth: Float, lineHeight: Float,
    ): EmptyLayout {
        val gap = 16f * unit
        val dataLeft = home.toolLeft - home.toolSize / 2f
        val dataRight = home.toolRight + home.toolSize / 2f
        val dataTop = home.toolTop + home.toolSize / 2f + gap
        val dataBottom = home.toolBottom - home.toolSize / 2f - gap
        val available = (dataRight - dataLeft).coerceAtLeast(1f)
        // The action width is at least 160 units, widened to fit the label plus 32 units of
        // padding, then capped to the available width.
        val preferredText = (160f * unit).coerceAtLeast(labelWidth + 32f * unit)
        val textWidth = preferredText.coerceAtMost(available)
        val minimumText = 48f * unit
        // The label takes one or two lines depending on how many times it fits in the padded
        // width, and the total never drops below 48 units. For labelWidth 200 with unit 1, this is
        // 1 line of 20 plus a gap of 16, which gives 36 and is then raised to 48.
        val computedTextHeight =
            ceil(labelWidth / (textWidth - 32f * unit).coerceAtLeast(1f))
                .coerceIn(1f, 2f) * lineHeight + gap
        val textHeight = maxOf(minimumText, computedTextHeight)
        val slotWidth = minOf(160f * unit, available)
        val slotHeight = minOf(
            slotWidth / COVER_ASPECT,
            (dataBottom - dataTop - gap - textHeight).coerceAtLeast(0f),
        )
        val centerX = (dataLeft + dataRight) / 2f
        val contentHeight = slotHeight + gap + textHeight
        // Content is centred vertically but never starts above dataTop.
        val contentTop = dataTop + ((dataBottom - dataTop - contentHeight) / 2f).coerceAtLeast(0f)
        return EmptyLayout(
            ImageBounds(
                centerX - slotWidth / 2f, contentTop,
                centerX + slotWidth / 2f, contentTop + slotHeight,
            ),
            ImageBounds(
                centerX - textWidth / 2f, contentTop + slotHeight + gap,
                centerX + textWidth / 2f, contentTop + contentHeight,
            ),
        )
    }

    fun fillCover(
        width: Int, height: Int, left: Float, top: Float, right: Float, bottom: Float,
    ): ImageBounds {
        require(width > 0 && height > 0 && right > left && bottom > top)
        // The larger ratio makes the image cover the whole box and crop the overflow. For a
        // 200x100 image in a 100x100 box, scale is 1, and the image is drawn from left -50 to 150.
        val scale = max((right - left) / width, (bottom - top) / height)
        val drawnWidth = width * scale
        val drawnHeight = height * scale
        val drawnLeft = (left + right - drawnWidth) / 2f
        val drawnTop = (top + bottom - drawnHeight) / 2f
        val drawnRight = drawnLeft + drawnWidth
        val drawnBottom = drawnTop + drawnHeight
        return ImageBounds(drawnLeft, drawnTop, drawnRight, drawnBottom)
    }

    /**
     * This returns 48 density-scaled units divided by scale, so the size stays constant after
     * scaling.
     */
    fun controlSize(scale: Float, density: Float): Float {
        require(scale > 0f && density > 0f)
        return 48f * density / scale
    }
    fun titleWidth(measured: Float, available: Float): Float =
        measured.coerceIn(0f, available.coerceAtLeast(0f))
    /**
     * The Long arithmetic keeps current + offset from overflowing, and floorMod wraps negative
     * offsets. With count 5, current 1 and offset -3, the result is 3. A current value out of
     * range is treated as 0.
     */
    fun carouselTitleIndex(count: Int, current: Int, offset: Int): Int? =
        if (count <= 0) null
        else Math.floorMod(
            (if (current in 0 until count) current else 0).toLong() + offset,
            count.toLong(),
        ).toInt()

    fun touchSize(visual: Float, scale: Float, density: Float): Float =
        max(visual, controlSize(scale, density))

    fun titleScroll(elapsedMs: Long, overflow: Float, unitsPerSecond: Float): Float {
        if (overflow <= 0f) return 0f
        require(unitsPerSecond > 0f)
        // Travel time in ms comes from the overflow and the speed, with a minimum of one second.
        val travel = (overflow / unitsPerSecond * 1000.0).coerceAtLeast(1000.0)
        val pause = 1400.0
        val cycle = travel + pause
        // Cycle: pause, scroll forward, pause, scroll back.
        val phase = max(0.0, elapsedMs.toDouble()) % (cycle * 2.0)
        return when {
            phase < pause -> 0f
            phase < cycle -> (overflow * (phase - pause) / travel).toFloat()
            phase < 2.0 * pause + travel -> overflow
            else -> (overflow * (1.0 - (phase - 2.0 * pause - travel) / travel)).toFloat()
        }
    }

    data class Anchor(val gameId: String, val offsetColumns: Float)

    /**
     * The anchor is the row-0 item in the first column of the clamped scroll. If that column has
     * no row-0 item, the result is null.
     */
    fun captureAnchor(ids: List<String>, layout: Layout, scroll: Float): Anchor? {
        if (ids.isEmpty()) return null
        val clamped = scroll.coerceIn(0f, layout.maxScroll(ids.size))
        val firstColumn = kotlin.math.floor(clamped).toInt()
        val item = ids.getOrNull(layout.position(firstColumn, 0)) ?: return null
        /**
         * The offset is firstColumn minus the raw scroll. For example, scroll 4.3 gives column 4
         * and offset -0.3.
         */
        return Anchor(item, firstColumn - scroll)
    }

    /**
     * An unknown or missing anchor resets the scroll to 0. Otherwise the item's new column minus
     * the offset is clamped, so an item now at column 7 with offset -0.3 gives 7.3.
     */
    fun restoreAnchor(anchor: Anchor?, ids: List<String>, layout: Layout): Float {
        val index = anchor?.let { ids.indexOf(it.gameId) } ?: -1
        if (index < 0) return 0f
        return (layout.column(index) - anchor!!.offsetColumns).coerceIn(0f, layout.maxScroll(ids.size))
    }
}
