/*
 * Builds pieces for runtime screens: text looked up through UiStrings with the ui context, and a
 * row of action buttons that lays itself out side by side or stacked. On every measure pass the
 * row measures each button at its natural width, asks RuntimePresentationPolicy whether they fit
 * with 12dp gaps, and then rewrites its orientation and each child's layout params before the
 * normal LinearLayout measure runs.
 */
package com.melravia.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.melravia.app.UiStrings

internal class RuntimePresentation(private val ui: PocketUiControls) {

    fun text(id: Int, vararg arguments: Any): String =
        UiStrings.get(ui.context, id, *arguments)

    fun actions(vararg buttons: View): LinearLayout =
        object : LinearLayout(ui.context) {
            override fun onMeasure(w: Int, h: Int) {
                val wrapSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                // Each child is measured unconstrained first, so the fit check sees its natural
                // width even if the row ends up stacked.
                val widths = (0 until childCount).map { index ->
                    getChildAt(index).measure(wrapSpec, wrapSpec)
                    getChildAt(index).measuredWidth
                }
                val stack = RuntimePresentationPolicy.stack(
                    widths,
                    ui.dp(12),
                    MeasureSpec.getSize(w) - paddingLeft - paddingRight
                )
                orientation = if (stack) VERTICAL else HORIZONTAL
                // Params are rewritten on every pass, so the row can turn back to horizontal when
                // it gets wider; stacked buttons fill the width and are spaced by top margins.
                repeat(childCount) { index ->
                    (getChildAt(index).layoutParams as LayoutParams).apply {
                        width = if (stack) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                        topMargin = if (stack && index > 0) ui.dp(12) else 0
                        marginStart = if (!stack && index > 0) ui.dp(12) else 0
                        resolveLayoutDirection(layoutDirection)
                    }
                }
                super.onMeasure(w, h)
            }
        }.apply {
            gravity = Gravity.END
            buttons.forEach {
                addView(
                    it,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
}
