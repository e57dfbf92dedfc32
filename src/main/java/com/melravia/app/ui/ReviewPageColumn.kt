/*
 * A vertical column that, while measuring, moves views into or out of a scrolling body depending
 * on how much height remains. Review mode relocates one operation view, and import mode relocates
 * a heading and a tagged footer and swaps which view carries the rounded surface. Each mode keeps
 * a flag for its current placement and moves views only when the decision flips, before the normal
 * LinearLayout measure runs.
 */
package com.melravia.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

internal class ReviewPageColumn(private val ui: PocketUiControls) : LinearLayout(ui.context) {
    private var reviewOperation: View? = null
    private var reviewScroll: ScrollView? = null
    private var reviewBody: LinearLayout? = null
    private var reviewCompact = false
    private var heading: View? = null
    private var viewport: ScrollView? = null
    private var content: LinearLayout? = null
    private var module: View? = null
    private var style: SettingsPresentation? = null
    private var footer: View? = null
    private var compact = false

    init {
        orientation = VERTICAL
        tag = 0
    }

    /**
     * The scroll view's index in this column is where the operation is reinserted, just above it,
     * when space returns.
     */
    fun configureReview(operation: View, scroll: ScrollView, body: LinearLayout) {
        reviewOperation = operation
        reviewScroll = scroll
        reviewBody = body
    }

    /**
     * Setting heading enables the import branch of onMeasure, and the viewport's index in this
     * column is where the heading and footer return when space allows.
     */
    fun configureImport(
        heading: View,
        viewport: ScrollView,
        content: LinearLayout,
        module: View,
        style: SettingsPresentation
    ) {
        this.heading = heading
        this.viewport = viewport
        this.content = content
        this.module = module
        this.style = style
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // When the remaining height is too small, the operation view moves into the scrolling body.
        reviewOperation?.let { operation ->
            val width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY)
            val scroll = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            operation.measure(width, scroll)
            // total is the height the column needs outside the scroll view: the operation, plus 16
            // dp, plus every other child measured at full width, with the scroll view itself
            // counting as 0.
            val total = operation.measuredHeight + ui.dp(16) + (0 until childCount).sumOf { index ->
                val child = getChildAt(index)
                if (child === operation || child === reviewScroll) 0 else child.apply {
                    measure(width, scroll)
                }.measuredHeight
            }
            // Unbounded height never compacts. For example, 600 dp available and a total of 520 dp
            // leaves 80 dp, which is below 96 dp, so the operation moves into the body.
            val shouldCompact = MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED &&
                MeasureSpec.getSize(heightSpec) - total < ui.dp(96)
            if (shouldCompact != reviewCompact) {
                (operation.parent as? ViewGroup)?.removeView(operation)
                if (shouldCompact) {
                    reviewBody!!.addView(operation, 0, LayoutParams(-1, -2).apply { bottomMargin = ui.dp(8) })
                } else {
                    val scrollIndex = indexOfChild(reviewScroll!!)
                    addView(operation, scrollIndex, LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
                }
                reviewCompact = shouldCompact
            }
        }
        // Same for the import heading and footer, which then share the viewport's surface.
        if (heading != null && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            val width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY)
            val scroll = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            heading!!.measure(width, scroll)
            // The footer is looked up by tag among this column's descendants and kept once found;
            // while it is absent it adds no height and is not moved.
            if (footer == null) footer = findViewWithTag("settings.management.footer")
            footer?.measure(width, scroll)
            val total = heading!!.measuredHeight + (footer?.measuredHeight ?: 0) + ui.dp(24) +
                (0 until childCount).sumOf { index ->
                    val child = getChildAt(index)
                    if (child === heading || child === viewport || child === footer) 0 else child.apply {
                        measure(width, scroll)
                    }.measuredHeight
                }
            val shouldCompact = MeasureSpec.getSize(heightSpec) - total < ui.dp(96)
            if (shouldCompact != compact) {
                (heading!!.parent as? ViewGroup)?.removeView(heading)
                footer?.let { (it.parent as? ViewGroup)?.removeView(it) }
                if (shouldCompact) {
                    // Compact mode puts the heading and then the footer at index 0 of the content,
                    // so the footer ends up above the heading, and the module takes over the 12 dp
                    // surface that the viewport drops.
                    content!!.addView(heading, 0, LayoutParams(-1, -2).apply { bottomMargin = ui.dp(8) })
                    viewport!!.background = null
                    viewport!!.clipToOutline = false
                    module!!.background = style!!.surface(radius = 12)
                    footer?.let { content!!.addView(it, 0, LayoutParams(-1, -2).apply { bottomMargin = ui.dp(8) }) }
                } else {
                    val viewportIndex = indexOfChild(viewport!!)
                    addView(heading, viewportIndex, LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
                    viewport!!.background = style!!.surface(radius = 12)
                    viewport!!.clipToOutline = true
                    module!!.background = null
                    footer?.let {
                        // Inserting at the heading's index places the footer directly above the
                        // heading in the column.
                        addView(it, indexOfChild(heading!!), LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
                    }
                }
                compact = shouldCompact
            }
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
