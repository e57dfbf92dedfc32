/*
 * Draws a 28 dp round check indicator: an outlined circle when unchecked, or a filled circle with
 * a check stroke in the page colour when checked. Colours come from the controls' palette on each
 * draw, and the alpha given to setAlpha scales both passes.
 */
package com.melravia.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class BackupCheckDrawable(
    private val ui: PocketUiControls,
    private val checked: Boolean,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintAlpha = 255

    override fun getIntrinsicWidth(): Int = ui.dp(28)
    override fun getIntrinsicHeight(): Int = ui.dp(28)

    override fun draw(canvas: Canvas) {
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // The radius keeps the 2 dp stroke inside the bounds. For 56 px bounds where dp(2) is 4,
        // it is 56/2 − 4 = 24 px.
        val radius = minOf(bounds.width(), bounds.height()) / 2f - ui.dp(2)
        paint.color = ui.colors.text
        // Scales the colour's own alpha by the drawable alpha. An opaque colour with setAlpha(128)
        // gives 255 * 128 / 255 = 128.
        paint.alpha = paint.alpha * paintAlpha / 255
        paint.strokeWidth = ui.dp(2).toFloat()
        paint.style = if (checked) Paint.Style.FILL else Paint.Style.STROKE
        canvas.drawCircle(cx, cy, radius, paint)
        if (!checked) return
        paint.color = ui.colors.page
        paint.alpha = paint.alpha * paintAlpha / 255
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        // The check points are fractions of the radius, so the mark scales with whatever size the
        // circle is drawn at.
        val mark = Path().apply {
            moveTo(cx - radius * 0.5f, cy)
            lineTo(cx - radius * 0.1f, cy + radius * 0.4f)
            lineTo(cx + radius * 0.55f, cy - radius * 0.4f)
        }
        canvas.drawPath(mark, paint)
    }

    override fun setAlpha(alpha: Int) { paintAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Required Android Drawable API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
