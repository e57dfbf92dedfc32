/*
 * Places a caption beside an action button, or the action above the caption when the room left for
 * the caption is too narrow. The action is measured first at full width, and the caption gets what
 * remains minus a 16 dp gap. SaveManagementFooterLayout decides stacking against 160 dp and the
 * action's horizontal position. The stacked flag carries the measure decision into layout.
 */
package com.melravia.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import kotlin.math.max

/** A caption beside an action; stacked below the action when the caption's room is too narrow. */
private class ReviewFooter(
    private val ui: PocketUiControls,
    private val caption: View,
    private val action: Button,
) : ViewGroup(ui.context) {
    private var stacked = false

    init {
        addView(caption, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(action, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        action.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified)
        // Coerced to zero so a very wide action cannot yield a negative spec; e.g. width 400,
        // action 150, 16 px gap leaves 234.
        val available = (width - action.measuredWidth - ui.dp(16)).coerceAtLeast(0)
        caption.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), unspecified)
        stacked = SaveManagementFooterLayout.needsStack(available, ui.dp(160))
        // Once stacked, the caption has its own row, so it is measured again against the full
        // width.
        if (stacked) caption.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified)
        val height = if (stacked) caption.measuredHeight + ui.dp(8) + action.measuredHeight else max(caption.measuredHeight, action.measuredHeight)
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Stacked puts the caption under the action plus 8 dp; otherwise both are centred
        // vertically in the row.
        val captionTop = if (stacked) action.measuredHeight + ui.dp(8) else (height - caption.measuredHeight) / 2
        caption.layout(0, captionTop, caption.measuredWidth, captionTop + caption.measuredHeight)
        val actionLeft = SaveManagementFooterLayout.actionLeft(width, action.measuredWidth); val actionTop = if (stacked) 0 else (height - action.measuredHeight) / 2
        action.layout(actionLeft, actionTop, actionLeft + action.measuredWidth, actionTop + action.measuredHeight)
    }
}
