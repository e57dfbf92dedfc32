/*
 * Scrolls a single-line title sideways by shifting its label's translationX every 32 ms when the
 * text is wider than the view. The label is measured at its full natural width and clipped, so the
 * overflow is the label width minus the container width. The size, attach, focus and visibility
 * hooks either restart the cycle from zero or cancel the queued frame.
 */
package com.melravia.app.ui

import android.os.SystemClock
import android.widget.FrameLayout

internal class ReviewMarqueeTitle(
    private val ui: PocketUiControls,
    title: String,
    role: UiTextRole = UiTextRole.LABEL
) : FrameLayout(ui.context) {
    /**
     * The label is hidden from accessibility because the container announces the title as a
     * heading, and ellipsize is off so the full text can scroll into view.
     */
    private val label = ui.text(title, role).apply {
        isSingleLine = true
        ellipsize = null
        includeFontPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private var started = 0L
    private val frame = object : Runnable {
        override fun run() {
            // Ends the loop without reposting while the view is unseen or unfocused; the hooks
            // below restart it.
            if (!isAttachedToWindow || !isShown || !hasWindowFocus()) return
            // A 300 px label in a 200 px frame gives 100 px of overflow; a label that fits gives 0
            // and snaps back.
            val overflow = (label.measuredWidth - width).coerceAtLeast(0).toFloat()
            if (overflow == 0f) {
                label.translationX = 0f
                return
            }
            val now = SystemClock.uptimeMillis()
            if (started == 0L) started = now
            label.translationX = -SaveManagementHeaderMotion.offset(now - started, overflow, ui.dp(24).toFloat())
            postDelayed(this, 32)
        }
    }

    init {
        clipChildren = true
        clipToPadding = true
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        contentDescription = title
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isAccessibilityHeading = true
    }

    /**
     * Removing the callback first keeps repeated restarts from stacking callbacks, and resetting
     * started makes the next frame begin a new cycle.
     */
    private fun restart() {
        removeCallbacks(frame)
        started = 0L
        label.translationX = 0f
        if (isAttachedToWindow) post(frame)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        label.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec)
        setMeasuredDimension(resolveSize(label.measuredWidth, widthSpec), resolveSize(label.measuredHeight, heightSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        label.layout(0, 0, label.measuredWidth, label.measuredHeight)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        restart()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restart()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(frame)
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) restart() else removeCallbacks(frame)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) restart() else removeCallbacks(frame)
    }
}
