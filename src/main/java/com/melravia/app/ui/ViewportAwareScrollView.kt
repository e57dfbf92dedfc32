/*
 * Before measuring as usual, tells content that implements ViewportHeightContent how much vertical
 * space the scroll view has, so the content can size itself to it.
 */
package com.melravia.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

/** Scroll view that passes the available viewport height on to its content. */
internal class ViewportAwareScrollView(
    ui: PocketUiControls,
    private val content: View,
) : ScrollView(ui.context) {
    init {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        // The content fills the width (-1) and wraps its height (-2), so it can grow taller than
        // the viewport and scroll.
        addView(content, ViewGroup.LayoutParams(-1, -2))
    }

    val minimumContentHeight: Int
        get() = (content as? ViewportHeightContent)?.minimumViewportHeight ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unbounded height spec gives null; otherwise padding is subtracted and the result is
        // kept at zero or above, so 800 with 16 top and bottom gives 768.
        val viewport =
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) null
            else (MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom)
                .coerceAtLeast(0)
        (content as? ViewportHeightContent)?.setViewportHeight(viewport)
        // The viewport height must be set before the normal measure so that the content measures
        // itself with the new value.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
