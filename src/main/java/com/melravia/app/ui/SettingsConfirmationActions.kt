/*
 * Holds cancel then accept and decides the orientation on every measure pass. onMeasure measures
 * both buttons without constraint, takes the widest and tallest, and rewrites each button's
 * params. It then hands off to LinearLayout's own measurement.
 */
package com.melravia.app.ui

import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/** Keeps the confirmation actions on one line and stacks them only when the
 * available width cannot hold every button at the widest button's width. */
class SettingsConfirmationActions(
    controls: PocketUiControls,
    cancel: Button,
    accept: Button
) : LinearLayout(controls.context) {
    private val buttons = listOf(cancel, accept)
    private val gap = controls.dp(16)

    init {
        tag = "settings.confirm.actions"
        isBaselineAligned = false
        buttons.forEach { button ->
            button.minimumWidth = maxOf(button.minimumWidth, controls.dp(160))
            addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // UNSPECIFIED specs give each button's natural size, unaffected by the parent's limit.
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        buttons.forEach { it.measure(unspecified, unspecified) }
        val buttonWidth = buttons.maxOf { it.measuredWidth }
        val buttonHeight = buttons.maxOf { it.measuredHeight }
        // An unspecified width counts as unlimited, which always yields a horizontal layout.
        val available = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        }
        // Long arithmetic keeps the product from overflowing. For example, a widest button of
        // 170dp needs 2 × 170 + 16 = 356dp; with 340dp available the buttons stack.
        val horizontal = buttonWidth.toLong() * buttons.size + gap <= available
        orientation = if (horizontal) HORIZONTAL else VERTICAL
        buttons.forEachIndexed { index, button ->
            val params = button.layoutParams as LayoutParams
            // Both buttons take the widest width, capped at the available space so stacked buttons
            // never overrun it.
            params.width = buttonWidth.coerceAtMost(available)
            params.height = if (horizontal) buttonHeight else LayoutParams.WRAP_CONTENT
            params.gravity = if (horizontal) Gravity.CENTER_VERTICAL else Gravity.START
            params.marginStart = if (horizontal && index > 0) gap else 0
            params.marginEnd = 0
            params.topMargin = if (!horizontal && index > 0) gap else 0
            params.bottomMargin = 0
            params.resolveLayoutDirection(params.layoutDirection)
        }
        // This must run last so LinearLayout measures with the orientation and params just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
