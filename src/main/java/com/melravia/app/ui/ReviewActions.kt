/*
 * Flows its buttons left to right into wrapping rows. onMeasure measures each button and records
 * its rectangle in places, starting a new row 8 dp lower when the next button would overflow.
 * onLayout reuses those rectangles, so it relies on a prior measure. With alignEnd, each row is
 * shifted right by its own spare width.
 */
package com.melravia.app.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/** Wraps actions into rows; with alignEnd each row is shifted to the trailing edge. */
private class ReviewActions(
    private val ui: PocketUiControls,
    private val buttons: List<View>,
    private val alignEnd: Boolean = false,
) : ViewGroup(ui.context) {
    private val places = mutableListOf<Rect>()

    init {
        buttons.forEach { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Horizontal gap between buttons in a row; vertical gap between rows is always 8 dp.
        val gap = ui.dp(if (alignEnd) 8 else 12)
        var x = 0
        var y = 0
        var rowHeight = 0
        places.clear()
        buttons.forEach { view ->
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // x > 0 keeps an oversized first button on the current row instead of leaving an empty
            // row; e.g. width 300, buttons 200 and 150, gap 12: 212 + 150 > 300, so the second
            // wraps to x 0.
            if (x > 0 && x + view.measuredWidth > width) {
                y += rowHeight + ui.dp(8); x = 0; rowHeight = 0
            }
            places += Rect(x, y, x + view.measuredWidth, y + view.measuredHeight)
            x += view.measuredWidth + gap; rowHeight = maxOf(rowHeight, view.measuredHeight)
        }
        // The widest row's right edge, which excludes the trailing gap.
        val measuredWidth = places.maxOfOrNull { it.right } ?: 0
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Buttons in one row share a top, since y changes only on wrap, so grouping by top yields
        // each row's right edge.
        val rightByRow = places.groupBy { it.top }.mapValues { (_, rowPlaces) -> rowPlaces.maxOf { it.right } }
        buttons.forEachIndexed { index, view ->
            places.getOrNull(index)?.let {
                val shift = if (alignEnd) width - rightByRow.getValue(it.top) else 0
                view.layout(it.left + shift, it.top, it.right + shift, it.bottom)
            }
        }
    }
}
