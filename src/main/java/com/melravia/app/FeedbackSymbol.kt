/*
 * Draws the icon for a feedback kind on a 24-unit grid that is scaled to fit and centred in the
 * view. WARNING gets a coloured triangle and the other kinds a circle. A contrasting glyph is
 * drawn on top.
 */
package com.melravia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

class FeedbackSymbol(context: Context, private val kind: FeedbackKind) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        // The smaller side keeps the icon square. Example: a 48×32 view gives size 32, an x shift
        // of 8 and a scale of about 1.33.
        val size = min(width, height).toFloat()
        canvas.save()
        canvas.translate((width - size) / 2f, (height - size) / 2f)
        val scale = size / 24f
        canvas.scale(scale, scale)
        val fill = when (kind) {
            FeedbackKind.ERROR -> Color.rgb(194, 61, 63)
            FeedbackKind.WARNING -> Color.rgb(225, 167, 35)
            FeedbackKind.INFO -> Color.rgb(53, 114, 190)
            FeedbackKind.SUCCESS -> Color.rgb(46, 139, 92)
        }
        paint.color = fill
        paint.style = Paint.Style.FILL
        // Style stays FILL for the glyphs. drawLine uses strokeWidth regardless, and the small
        // dots are filled circles.
        when (kind) {
            FeedbackKind.WARNING -> Path().apply {
                moveTo(12f, 2f)
                lineTo(23f, 22f)
                lineTo(1f, 22f)
                close()
            }.also { canvas.drawPath(it, paint) }
            else -> canvas.drawCircle(12f, 12f, 10f, paint)
        }
        // A dark glyph on the yellow warning shape, white on the other kinds.
        paint.color = if (kind == FeedbackKind.WARNING) Color.rgb(49, 41, 21) else Color.WHITE
        paint.strokeWidth = 2.2f
        paint.strokeCap = Paint.Cap.ROUND
        when (kind) {
            FeedbackKind.ERROR -> {
                canvas.drawLine(8f, 8f, 16f, 16f, paint)
                canvas.drawLine(16f, 8f, 8f, 16f, paint)
            }
            FeedbackKind.WARNING -> {
                canvas.drawLine(12f, 9f, 12f, 14f, paint)
                canvas.drawCircle(12f, 18f, 1.2f, paint)
            }
            FeedbackKind.INFO -> {
                canvas.drawCircle(12f, 7f, 1.2f, paint)
                canvas.drawLine(12f, 11f, 12f, 17f, paint)
            }
            FeedbackKind.SUCCESS -> {
                canvas.drawLine(6.5f, 12f, 10.5f, 16f, paint)
                canvas.drawLine(10.5f, 16f, 17.5f, 8f, paint)
            }
        }
        // Undoes the translate and scale so the canvas returns to its earlier state.
        canvas.restore()
    }
}
