/*
 * Lays out an icon, a label block and an action button in one row, or drops the button onto its
 * own line beneath when the labels would get less than 160 dp. The icon is fixed at 48 dp and the
 * labels start 60 dp from the left. onMeasure records the choice and the icon-and-label row height
 * for onLayout.
 */
package com.melravia.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button

internal class ReviewRecoveryRow(
    private val ui: PocketUiControls,
    private val icon: View,
    private val labels: View,
    private val action: Button
) : ViewGroup(ui.context) {
    private var stacked = false
    private var mainHeight = 0

    init {
        listOf(icon, labels, action).forEach { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        icon.measure(MeasureSpec.makeMeasureSpec(ui.dp(48), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ui.dp(48), MeasureSpec.EXACTLY))
        action.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified)
        // With a width of 360 dp and a 100 dp button, 360 - 60 - 100 - 12 = 188 dp fits inline; a
        // 150 dp button leaves 138 dp, so the row stacks and the labels get 300 dp.
        val inline = width - ui.dp(60) - action.measuredWidth - ui.dp(12) >= ui.dp(160)
        stacked = !inline
        labels.measure(
            MeasureSpec.makeMeasureSpec(if (inline) width - ui.dp(60) - action.measuredWidth - ui.dp(12) else (width - ui.dp(60)).coerceAtLeast(0), MeasureSpec.EXACTLY),
            unspecified
        )
        mainHeight = maxOf(icon.measuredHeight, labels.measuredHeight)
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(if (inline) maxOf(mainHeight, action.measuredHeight) else mainHeight + ui.dp(8) + action.measuredHeight, heightSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // When stacked, the icon and labels center within their own row height, leaving the button
        // below at mainHeight plus 8 dp.
        val anchor = if (stacked) mainHeight else height
        icon.layout(0, (anchor - icon.measuredHeight) / 2, icon.measuredWidth, (anchor + icon.measuredHeight) / 2)
        labels.layout(ui.dp(60), (anchor - labels.measuredHeight) / 2, ui.dp(60) + labels.measuredWidth, (anchor + labels.measuredHeight) / 2)
        val actionTop = if (stacked) mainHeight + ui.dp(8) else (height - action.measuredHeight) / 2
        action.layout(width - action.measuredWidth, actionTop, width, actionTop + action.measuredHeight)
    }
}
