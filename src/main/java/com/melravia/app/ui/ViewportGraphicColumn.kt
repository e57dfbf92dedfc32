/*
 * Measures a vertical column twice: once with the graphic at its preferred height to learn how
 * much room the other children take, then with the graphic height ViewportFitPolicy picks from the
 * viewport height the caller last set. Until fit supplies a graphic, measuring falls through to
 * plain LinearLayout behaviour. The geometry callback, given the graphic's width and chosen
 * height, decides whether the extra actions stay visible.
 */
package com.melravia.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** Column that sizes one graphic from the available viewport height and decides whether extra actions are shown. */
internal class ViewportGraphicColumn(private val ui: PocketUiControls) : LinearLayout(ui.context), ViewportHeightContent {
    private var graphic: View? = null
    private var extraActions: View? = null
    private var preferred = 0
    private var minimum = 0
    private var viewportHeight: Int? = null
    private var needsSeparateActions: (Int, Int) -> Boolean = { _, _ -> false }

    override var minimumViewportHeight: Int = 0
        private set

    init {
        orientation = VERTICAL
        tag = 16
    }

    fun fit(
        view: View,
        preferredHeightDp: Int,
        minimumHeightDp: Int,
        actions: View?,
        geometry: (Int, Int) -> Boolean,
    ) {
        graphic = view
        preferred = ui.dp(preferredHeightDp)
        minimum = ui.dp(minimumHeightDp)
        extraActions = actions
        needsSeparateActions = geometry
    }

    override fun setViewportHeight(height: Int?) { viewportHeight = height }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val view = graphic ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Reset to preferred on each pass so the first measure is not skewed by the height chosen
        // last time.
        view.layoutParams.height = preferred
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val actions = extraActions
        val actionsHeight = if (actions == null || actions.visibility == GONE) 0 else {
            val params = actions.layoutParams as ViewGroup.MarginLayoutParams
            actions.measuredHeight + params.topMargin + params.bottomMargin
        }
        // Height taken by everything except the graphic and the extra actions.
        val graphicAllowance = (measuredHeight - view.measuredHeight - actionsHeight).coerceAtLeast(0)
        // For example, a 500 px column with a 300 px graphic and 60 px of actions leaves 140, so a
        // 100 px minimum gives 240.
        minimumViewportHeight = minimum + graphicAllowance
        val decision = ViewportFitPolicy.graphicHeight(
            preferred,
            minimum,
            viewportHeight,
            graphicAllowance,
        )
        view.layoutParams.height = decision.height
        val separate = needsSeparateActions(view.measuredWidth, decision.height)
        actions?.visibility = if (separate) VISIBLE else GONE
        // Measure again so the chosen height and the actions' new visibility take effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
