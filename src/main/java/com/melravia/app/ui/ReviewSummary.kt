/*
 * Places a primary and a secondary text on one line, aligned to a shared baseline, when both fit
 * the width; otherwise it stacks the secondary 8 dp below the primary. onMeasure decides and
 * stores inline for onLayout, and place mirrors x positions in right-to-left layouts.
 */
package com.melravia.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

internal class ReviewSummary(
    private val ui: PocketUiControls,
    private val primary: TextView,
    private val secondary: TextView
) : ViewGroup(ui.context) {
    private var inline = false

    init {
        addView(primary)
        addView(secondary)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        primary.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified)
        secondary.measure(unspecified, unspecified)
        // An empty secondary adds no gap. For example, a width of 300 with a primary of 180, a
        // secondary of 100 and a gap of 16 needs 296, which fits.
        val gap = if (secondary.text.isNullOrEmpty()) 0 else ui.dp(16)
        inline = primary.measuredWidth + gap + secondary.measuredWidth <= width
        // The secondary is re-measured with a width cap only when stacked, so on its own line it
        // is limited to the row width.
        if (!inline) secondary.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified)
        // Inline, the height is the shared baseline plus the deepest descent; when stacked, it is
        // the primary height, the gap and the secondary height.
        val baseline = if (inline) maxOf(primary.baseline, secondary.baseline) else primary.measuredHeight + ui.dp(8)
        val depth = if (inline) {
            maxOf(primary.measuredHeight - primary.baseline, secondary.measuredHeight - secondary.baseline)
        } else {
            secondary.measuredHeight
        }
        setMeasuredDimension(
            resolveSize(
                if (inline) primary.measuredWidth + gap + secondary.measuredWidth else maxOf(primary.measuredWidth, secondary.measuredWidth),
                widthSpec
            ),
            resolveSize(baseline + depth, heightSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val baseline = maxOf(primary.baseline, secondary.baseline)
        place(primary, 0, if (inline) baseline - primary.baseline else 0)
        place(
            secondary,
            if (inline) primary.measuredWidth + (if (secondary.text.isNullOrEmpty()) 0 else ui.dp(16)) else 0,
            if (inline) baseline - secondary.baseline else primary.measuredHeight + ui.dp(8)
        )
    }

    private fun place(view: View, left: Int, top: Int) {
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - left - view.measuredWidth else left
        view.layout(x, top, x + view.measuredWidth, top + view.measuredHeight)
    }
}
