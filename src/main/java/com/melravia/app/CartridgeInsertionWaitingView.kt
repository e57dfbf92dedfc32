/*
 * Draws a faint ring with a rotating 100-degree arc, placed at the shared layout's indicator
 * height mapped out of the 720-unit design space. While it is waiting and its window is visible,
 * the view redraws itself about every 32 ms. `finishWaiting` ends that loop and fades the view out
 * over 140 ms. Detaching cancels any fade still running.
 */
package com.melravia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/** Spinner shown while the game is loading. */
class CartridgeInsertionWaitingView(
    context: Context,
    private val startedAt: Long,
    private val alignment: CartridgeInsertionAlignment
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GameTransitionPalette.from(context).text
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // The stroke is 1.8 dp wide, converted to pixels.
        strokeWidth = context.resources.displayMetrics.density * 1.8f
    }
    private var waiting = true

    init {
        contentDescription = UiStrings.get(context, R.string.ui_loading_game)
        isClickable = false
    }

    fun finishWaiting() {
        // Repeated calls return here, so the fade starts only once.
        if (!waiting) return
        waiting = false
        animate().alpha(0f).setDuration(140L).start()
    }

    override fun onDraw(canvas: Canvas) {
        val elapsed = SystemClock.uptimeMillis() - startedAt
        val scale = minOf(
            width / 1280f,
            height / 720f
        )
        val centerX = width / 2f
        // indicatorY - 360 is the offset from the design centre; indicatorY 600 at scale 1.5 puts
        // the spinner 360 px below the view centre.
        val centerY = height / 2f +
            (GameTransitionHandoff.insertionLayout.indicatorY - 360f) * scale
        val radius = resources.displayMetrics.density * 8f

        paint.alpha = 28
        canvas.drawCircle(centerX, centerY, radius, paint)

        paint.alpha = 170
        canvas.drawArc(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius,
            (elapsed % 1_100L) * 360f / 1_100f,
            100f,
            false,
            paint
        )

        // Once waiting is false, no further frame is scheduled.
        if (waiting && windowVisibility == VISIBLE) {
            postInvalidateDelayed(32L)
        }
    }

    override fun onDetachedFromWindow() {
        animate().cancel()
        super.onDetachedFromWindow()
    }
}
