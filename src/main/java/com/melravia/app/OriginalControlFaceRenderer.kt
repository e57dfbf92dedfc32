/*
 * Paints styled control-button faces onto a Canvas. draw asks shape for the key's outline and
 * clips to it. It then paints a body gradient and rim, insets by 2.6 units to repaint a face with
 * highlight, rim and optional pressed shading, and finishes with drawGlyph for the key's label or
 * icon. One Paint and two Paths are shared by every call, so each layer sets the paint state it
 * needs and the finally block undoes shader, filter, style and canvas state.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Locale

internal class OriginalControlFaceRenderer {
    /**
     * Color, typeface, text alignment and stroke cap are not reset by draw's finally block, so
     * they keep the values drawGlyph last set.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Rewritten by shape twice per draw, first for the outer bounds and then for the inset face.
     */
    private val outline = Path()
    private val glyph = Path()
    private val labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * unit scales every stroke, inset and radius. For example, depth 0.5 lowers the face highlight
     * alpha from 32 to 22 and adds a top shade of alpha 42. tint stays on the paint through
     * drawGlyph, so it colours the glyph as well.
     */
    fun draw(
        canvas: Canvas,
        key: String,
        bounds: RectF,
        unit: Float,
        tint: ColorFilter?,
        depth: Float = 0f,
    ) {
        // Restoring to this count in finally also unwinds the clips, even if a drawing step
        // throws.
        val checkpoint = canvas.save()
        try {
            shape(outline, key, bounds, unit)
            // Because strokes are centred on the path, this clip cuts away the outer half of the
            // 0.7-unit rim drawn below.
            canvas.clipPath(outline)
            paint.colorFilter = tint
            // Resets any alpha left by colours set in drawGlyph on an earlier call, because paint
            // alpha scales the shader output.
            paint.alpha = 255
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom,
                intArrayOf(
                    Color.rgb(149, 136, 171),
                    Color.rgb(48, 39, 65),
                    Color.rgb(17, 12, 27),
                ),
                floatArrayOf(0f, 0.45f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawPath(outline, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.7f * unit
            // Only y varies, so x is 0: the rim fades from a bright top to an almost invisible
            // bottom.
            paint.shader = LinearGradient(
                0f,
                bounds.top,
                0f,
                bounds.bottom,
                intArrayOf(Color.argb(160, 235, 226, 246), Color.argb(12, 137, 123, 158)),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawPath(outline, paint)

            paint.style = Paint.Style.FILL
            // Each side moves in 2.6 units. With a 100x40 bound and unit 1 the face is 94.8x34.8,
            // and shape is run again so pill radii follow the smaller height.
            val faceBounds = RectF(bounds).also { it.inset(2.6f * unit, 2.6f * unit) }
            shape(outline, key, faceBounds, unit)
            paint.shader = LinearGradient(
                0f,
                faceBounds.top,
                0f,
                faceBounds.bottom,
                intArrayOf(
                    Color.rgb(111, 99, 130),
                    Color.rgb(73, 61, 93),
                    Color.rgb(48, 38, 66),
                ),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawPath(outline, paint)
            // A nested save confines the highlight to the face outline. Restoring it returns to
            // the outer clip before the face rim is stroked.
            val faceClip = canvas.save()
            canvas.clipPath(outline)
            // The radial highlight is centred 28% across the top edge. Its radius is at least 0.85
            // units, even for a zero-width face. Its alpha drops from 32 at depth 0 to 12 at depth
            // 1.
            paint.shader = RadialGradient(
                faceBounds.left + faceBounds.width() * 0.28f,
                faceBounds.top,
                faceBounds.width().coerceAtLeast(unit) * 0.85f,
                intArrayOf(
                    Color.argb(((1f - 0.6f * depth) * 32f).toInt(), 237, 231, 246),
                    Color.TRANSPARENT,
                ),
                null,
                Shader.TileMode.CLAMP,
            )
            // The whole rectangle is filled, but the face clip limits it to the outline.
            canvas.drawRect(faceBounds, paint)
            canvas.restoreToCount(faceClip)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.75f * unit
            paint.shader = LinearGradient(
                0f,
                faceBounds.top,
                0f,
                faceBounds.bottom,
                intArrayOf(
                    Color.argb(125, 230, 222, 242),
                    Color.argb(12, 230, 222, 242),
                    Color.argb(48, 12, 7, 22),
                ),
                floatArrayOf(0f, 0.48f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawPath(outline, paint)
            paint.shader = null
            paint.style = Paint.Style.FILL
            // The pressed shade darkens from the top and reaches transparent at 58% of the face
            // height. At depth 1 its alpha is 85.
            if (depth > 0f) {
                paint.shader = LinearGradient(
                    0f,
                    faceBounds.top,
                    0f,
                    faceBounds.bottom,
                    intArrayOf(Color.argb((85f * depth).toInt(), 0, 0, 0), Color.TRANSPARENT),
                    floatArrayOf(0f, 0.58f),
                    Shader.TileMode.CLAMP,
                )
                canvas.drawPath(outline, paint)
                paint.shader = null
            }
            // The glyph is laid out against the outer bounds, not the face, so it stays centred on
            // the whole control.
            drawGlyph(canvas, key, bounds, unit)
        } finally {
            paint.shader = null
            paint.colorFilter = null
            paint.style = Paint.Style.FILL
            canvas.restoreToCount(checkpoint)
        }
    }

    private fun shape(path: Path, key: String, r: RectF, unit: Float) {
        path.reset()
        fun rounded(radius: Float) = path.addRoundRect(r, radius, radius, Path.Direction.CW)
        when (key) {
            "a", "b", "select", "start" -> path.addOval(r, Path.Direction.CW)
            "dpad" -> {
                // The arm thickness is a third of the width. A 90x90 bound gives a 30x90 vertical
                // bar and a 90x30 horizontal bar with 4-unit corners.
                val arm = r.width() / 3f
                val horizontal = RectF(r.left, r.centerY() - arm / 2f, r.right, r.centerY() + arm / 2f)
                val vertical = RectF(r.centerX() - arm / 2f, r.top, r.centerX() + arm / 2f, r.bottom)
                path.addRoundRect(vertical, 4f * unit, 4f * unit, Path.Direction.CW)
                val addition = Path().apply { addRoundRect(horizontal, 4f * unit, 4f * unit, Path.Direction.CW) }
                // The union makes one cross outline, so fills and rim strokes show no seam where
                // the bars overlap.
                path.op(addition, Path.Op.UNION)
            }
            else -> rounded(r.height() / 2f)
        }
    }

    /**
     * Only a, b, l, r, menu and dpad get a glyph. Any other key, such as select or start, is left
     * blank.
     */
    private fun drawGlyph(canvas: Canvas, key: String, r: RectF, unit: Float) {
        paint.color = Color.rgb(211, 204, 222)
        paint.strokeCap = Paint.Cap.ROUND
        when (key) {
            "a", "b", "l", "r" -> {
                paint.typeface = labelTypeface
                paint.textAlign = Paint.Align.CENTER
                paint.textSize = when (key) {
                    "l", "r" -> r.height() * 0.56f
                    else -> r.height() * 0.54f
                }
                // ascent is negative and descent positive, so this centres the text vertically.
                // With ascent -20 and descent 5, the baseline sits 7.5 below centerY.
                val baseline = r.centerY() - (paint.ascent() + paint.descent()) / 2f
                // A dark, translucent copy set 0.8 units lower acts as a drop shadow under the
                // light label.
                paint.color = Color.argb(90, 10, 8, 15)
                canvas.drawText(key.uppercase(Locale.ROOT), r.centerX(), baseline + 0.8f * unit, paint)
                paint.color = Color.rgb(211, 204, 222)
                canvas.drawText(key.uppercase(Locale.ROOT), r.centerX(), baseline, paint)
            }
            "menu" -> {
                val centerX = r.centerX()
                val centerY = r.centerY()
                // The roof rises one triangle unit above the centre. The walls are narrowed to 0.7
                // of it and extend 0.8 below the centre.
                val triangle = r.width() * 0.20f
                glyph.reset()
                glyph.moveTo(centerX - triangle, centerY)
                glyph.lineTo(centerX, centerY - triangle)
                glyph.lineTo(centerX + triangle, centerY)
                glyph.lineTo(centerX + triangle * 0.7f, centerY)
                glyph.lineTo(centerX + triangle * 0.7f, centerY + triangle * 0.8f)
                glyph.lineTo(centerX - triangle * 0.7f, centerY + triangle * 0.8f)
                glyph.lineTo(centerX - triangle * 0.7f, centerY)
                glyph.close()
                // The style is still FILL here from draw, so the house is filled dark and then
                // outlined in a lighter colour.
                paint.color = Color.rgb(24, 17, 39)
                canvas.drawPath(glyph, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1f * unit
                paint.color = Color.rgb(199, 191, 215)
                canvas.drawPath(glyph, paint)
                paint.style = Paint.Style.FILL

                // Door of the house outline.
                val doorHalfWidth = triangle * 0.19f
                // Filled with the light outline colour still on the paint, the door spans from 0.2
                // to 0.8 triangle units below the centre, so it meets the base.
                canvas.drawRect(
                    centerX - doorHalfWidth,
                    centerY + triangle * 0.2f,
                    centerX + doorHalfWidth,
                    centerY + triangle * 0.8f,
                    paint,
                )
            }
            "dpad" -> {
                // Both axes use the width, so each mark runs from 16% to 31% of the width in from
                // its edge.
                val upY = r.top + r.width() * 0.16f
                val leftX = r.left + r.width() * 0.16f
                val farHorizontal = r.width() * 0.31f
                val farVertical = r.width() * 0.31f
                // A wider dark line is drawn under a thinner light one shifted 0.35 units down,
                // giving each mark an embossed edge.
                fun mark(x0: Float, y0: Float, x1: Float, y1: Float) {
                    paint.color = Color.argb(150, 14, 8, 25)
                    paint.strokeWidth = 4.3f * unit
                    canvas.drawLine(x0, y0, x1, y1, paint)
                    paint.color = Color.rgb(211, 204, 222)
                    paint.strokeWidth = 2.7f * unit
                    canvas.drawLine(x0, y0 + 0.35f * unit, x1, y1 + 0.35f * unit, paint)
                }
                mark(r.centerX(), upY, r.centerX(), r.top + farVertical)
                mark(r.centerX(), r.bottom - farVertical, r.centerX(), r.bottom - r.width() * 0.16f)
                mark(leftX, r.centerY(), r.left + farHorizontal, r.centerY())
                mark(r.right - farHorizontal, r.centerY(), r.right - r.width() * 0.16f, r.centerY())
            }
        }
    }

}
