/*
 * Places an identity view on the left and an action view on the right, both vertically centered in
 * a row at least 48 dp tall. The actions are measured first at their natural width, and the
 * identity gets exactly what remains.
 */
package com.melravia.app.ui

import android.view.View
import android.view.ViewGroup

internal class ReviewToolbar(
    private val ui: PocketUiControls,
    private val identity: View,
    private val actions: View
) : ViewGroup(ui.context) {
    init {
        listOf(identity, actions).forEach {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val allocated = MeasureSpec.getSize(widthSpec)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        actions.measure(MeasureSpec.makeMeasureSpec(allocated, MeasureSpec.AT_MOST), unspecified)
        identity.measure(
            MeasureSpec.makeMeasureSpec((allocated - actions.measuredWidth - ui.dp(8)).coerceAtLeast(0), MeasureSpec.EXACTLY),
            unspecified
        )
        setMeasuredDimension(
            resolveSize(allocated, widthSpec),
            resolveSize(maxOf(ui.dp(48), identity.measuredHeight, actions.measuredHeight), heightSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val top = (height - identity.measuredHeight) / 2
        identity.layout(0, top, identity.measuredWidth, top + identity.measuredHeight)
        // The actions are right-aligned against this view's own width.
        val actionLeft = width - actions.measuredWidth
        val actionTop = (height - actions.measuredHeight) / 2
        actions.layout(actionLeft, actionTop, width, actionTop + actions.measuredHeight)
    }
}
