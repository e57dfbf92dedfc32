/*
 * Arranges the visible children in rows: Button children share whatever width the gaps and the
 * other children (decorations, each at least 48dp square) leave over. onMeasure works out every
 * child's rectangle into positions, using either one shared line or, when a button is too narrow
 * or its label breaks badly, one button per line. In that wrapped case the decorations sit beside
 * the last button or on their own final line. onLayout only replays those rectangles, so it
 * depends on onMeasure having run first.
 */
package com.melravia.app.ui

import android.graphics.Rect
import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.Button

/** Lays out buttons and decorations in a row, wrapping onto further lines when labels do not fit. */
open class PocketActionRow(
    private val ui: PocketUiControls,
    private val gapDp: Int = 8,
    private val equalWidths: Boolean = false,
) : ViewGroup(ui.context) {
    /**
     * Rectangles in left-to-right coordinates, rebuilt on every measure pass.
     */
    private val positions = linkedMapOf<View, Rect>()

    private val free get() = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

    private fun fixed(width: Int) =
        MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY)

    /**
     * True when the label runs past two lines, or when a line before the last ends between two
     * Latin characters, meaning a word was split. A button whose text is not laid out yet counts
     * as fitting.
     */
    private fun Button.needsMoreRoom(): Boolean {
        val label = layout ?: return false
        if (label.lineCount > 2) return true
        for (line in 0 until label.lineCount - 1) {
            val end = label.getLineEnd(line)
            if (end in 1 until text.length &&
                Character.UnicodeScript.of(text[end - 1].code) ==
                Character.UnicodeScript.LATIN &&
                Character.UnicodeScript.of(text[end].code) ==
                Character.UnicodeScript.LATIN
            ) {
                return true
            }
        }
        return false
    }

    override fun onMeasure(w: Int, h: Int) {
        positions.clear()
        val items = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
        val buttons = items.filterIsInstance<Button>()
        val decorations = items.filter { it !is Button }
        val gap = ui.dp(gapDp)
        val minimum = ui.dp(48)
        decorations.forEach {
            it.measure(
                fixed(maxOf(minimum, it.minimumWidth)),
                fixed(maxOf(minimum, it.minimumHeight)),
            )
        }
        buttons.forEach { it.measure(free, free) }
        val naturalWidths = buttons.map { it.measuredWidth }
        // Single-line width, used as the available width when the parent sets no limit.
        val oneLineContent = items.sumOf { it.measuredWidth } + (items.size - 1).coerceAtLeast(0) * gap
        val available = if (MeasureSpec.getMode(w) == MeasureSpec.UNSPECIFIED) {
            oneLineContent
        } else {
            MeasureSpec.getSize(w)
        }
        val decorationWidth = decorations.sumOf { it.measuredWidth }
        val buttonPool = (
            available - decorationWidth - (items.size - 1).coerceAtLeast(0) * gap
        ).coerceAtLeast(0)
        // The pool is split evenly and the remainder goes one pixel each to the first buttons, so
        // 302 over three buttons gives 101, 101, 100.
        val widths = IntArray(buttons.size) { index ->
            val extra = if (index < buttonPool % buttons.size) 1 else 0
            buttonPool / buttons.size + extra
        }
        if (!equalWidths && buttons.isNotEmpty()) {
            // Move width from buttons with spare room to buttons narrower than
            // their natural width; value is the remaining shortfall, index the freed width.
            var donation = IndexedValue(buttons.indices.sumOf {
                (naturalWidths[it] - widths[it]).coerceAtLeast(0)
            }, 0)
            // First pass: a button above its floor (its natural width, but at least 48dp) gives up
            // width until the total shortfall is covered.
            for (index in buttons.indices) {
                val floor = naturalWidths[index].coerceAtLeast(minimum)
                val take = (widths[index] - floor).coerceIn(0, donation.value)
                widths[index] -= take
                donation = IndexedValue(donation.value - take, donation.index + take)
            }
            // Second pass: the freed width goes to buttons still below their natural width. With a
            // pool of 300, naturals of 60 and 250 and a 48 minimum, the split 150/150 has a
            // shortfall of 100; the first button drops to 60, freeing 90, and the second grows to
            // 240.
            for (index in buttons.indices) {
                val give = (naturalWidths[index] - widths[index]).coerceIn(0, donation.index)
                widths[index] += give
                donation = IndexedValue(donation.value, donation.index - give)
            }
        }
        // Measuring at the final widths creates the text layouts that needsMoreRoom inspects.
        buttons.forEachIndexed { index, button ->
            button.measure(fixed(widths[index]), free)
        }
        val needsWrap = buttons.indices.any { index ->
            widths[index] < minimum || buttons[index].needsMoreRoom()
        }
        val y = intArrayOf(0)
        // Lays out one line at y. Buttons are measured once to find the tallest child, then
        // remeasured to that exact height so all of them match. The array lets this local function
        // advance y.
        fun line(lineButtons: List<Button>, lineDecorations: List<View>, targets: List<Int>) {
            lineButtons.forEachIndexed { index, button -> button.measure(fixed(targets[index]), free) }
            val height = (lineButtons + lineDecorations).maxOfOrNull { it.measuredHeight } ?: 0
            var x = 0
            lineButtons.forEachIndexed { index, button ->
                button.measure(fixed(targets[index]), fixed(height))
                positions[button] = Rect(x, y[0], x + targets[index], y[0] + height)
                x += targets[index] + gap
            }
            // Decorations keep their measured size and are centred vertically in the line.
            lineDecorations.forEach { child ->
                val top = y[0] + (height - child.measuredHeight) / 2
                positions[child] = Rect(x, top, x + child.measuredWidth, top + child.measuredHeight)
                x += child.measuredWidth + gap
            }
            y[0] += height + gap
        }
        if (!needsWrap) {
            line(buttons, decorations, widths.toList())
        } else {
            // Decorations join the last button's line only if that button still keeps at least
            // 48dp after their widths and one gap each; otherwise they form a final line of their
            // own.
            val ownWidth = decorations.sumOf { it.measuredWidth } + decorations.size * gap
            val labelBeside = decorations.isNotEmpty() && available - ownWidth >= minimum
            buttons.forEachIndexed { index, button ->
                val decorationSlot = if (index == buttons.lastIndex && labelBeside) decorations else emptyList()
                val target = available - if (decorationSlot.isNotEmpty()) ownWidth else 0
                line(listOf(button), decorationSlot, listOf(target))
            }
            if (!labelBeside && decorations.isNotEmpty()) line(emptyList(), decorations, emptyList())
        }
        // The trailing gap is removed, so a row with no children is 0 high.
        setMeasuredDimension(
            resolveSize(available, w),
            resolveSize((y[0] - gap).coerceAtLeast(0), h),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for ((child, rect) in positions) {
            // Right-to-left layout mirrors each rectangle across this view's width.
            val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - rect.right else rect.left
            child.layout(left, rect.top, left + rect.width(), rect.bottom)
        }
    }
}
