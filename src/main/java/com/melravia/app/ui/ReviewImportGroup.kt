/*
 * A vertical list of import fields whose row height and padding follow the tallest text inside
 * them. onMeasure measures once and collects the TextViews among the children's children; every
 * child must be a ViewGroup for the cast. SaveManagementImportSpacing turns a 48 dp minimum, the
 * tallest text height (24 dp if none) and 16 dp into pitch and gap. These are applied as child
 * heights and padding, then measured again.
 */
package com.melravia.app.ui

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** A vertical group of import fields whose row pitch and padding follow the tallest text. */
private class ReviewImportGroup(private val ui: PocketUiControls) : LinearLayout(ui.context) {
    var pitch = ui.dp(48)
        private set
    var gap = ui.dp(24)
        private set
    init { orientation = VERTICAL }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val cells = buildList { for (i in 0 until childCount) { val field = getChildAt(i) as ViewGroup; for (j in 0 until field.childCount) add(field.getChildAt(j)) } }
        val measured = SaveManagementImportSpacing.measure(ui.dp(48), cells.filterIsInstance<TextView>().maxOfOrNull { it.measuredHeight } ?: ui.dp(24), ui.dp(16))
        // Bottom padding takes gap minus half, so odd gaps still sum exactly; a gap of 25 gives 12
        // top and 13 bottom.
        pitch = measured.first; gap = measured.second; setPadding(gap, gap / 2, gap, gap - gap / 2)
        for (i in 0 until childCount) getChildAt(i).layoutParams.height = pitch
        // The second measure makes the new child heights and padding take effect in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
