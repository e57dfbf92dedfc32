/*
 * Draws a GBA controller diagram on a Canvas and works out the rectangles that go with it.
 * panelLayout cuts an outer area into stacked bands for a title, a selection row, the diagram, two
 * side-by-side buttons and a status line. actionRects places every GBA button inside whatever
 * bounds it is given, as fractions of their width and height, and draw paints those same
 * rectangles. Buttons that are the target or pressed are highlighted only while enabled. draw
 * changes the caller's Paint and leaves it set to FILL with LEFT alignment and the last color,
 * size and typeface.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.min

object ControllerMappingVisual {

    data class PanelLayout(
        val visual: RectF,
        val statusTitle: RectF,
        val statusBody: RectF,
        val selection: RectF,
        val secondaryButton: RectF,
        val primaryButton: RectF,
    )

    data class Palette(
        val body: Int,
        val surface: Int,
        val border: Int,
        val text: Int,
        val muted: Int,
        val activeSurface: Int,
        val activeContent: Int,
    )

    /**
     * activeSurface matches text, so an active key is drawn dark with a white label.
     */
    val lightPalette = Palette(
        body = Color.rgb(0xF4, 0xF6, 0xF6),
        surface = Color.WHITE,
        border = Color.rgb(0xCA, 0xD1, 0xD3),
        text = Color.rgb(0x30, 0x37, 0x3A),
        muted = Color.rgb(0x7E, 0x88, 0x8C),
        activeSurface = Color.rgb(0x30, 0x37, 0x3A),
        activeContent = Color.WHITE,
    )

    /**
     * Bands as fractions of height: title 0–9%, selection 9–14%, visual 14–67%, buttons 72–89% and
     * status 91–100%, with empty gaps between the visual and the buttons and between the buttons
     * and the status. The visual is centered and half as wide as the bounds.
     */
    fun panelLayout(bounds: RectF): PanelLayout {
        val h = bounds.height()
        val gap = bounds.width() * 0.016f
        /**
         * With width 1000 the gap is 16 and half is 492, so the secondary button spans 0–492 and
         * the primary spans 508–1000.
         */
        val half = (bounds.width() - gap) / 2f
        val visualWidth = bounds.width() * 0.5f
        val visualHeight = h * 0.53f
        val visual = RectF(
            bounds.centerX() - visualWidth / 2f,
            bounds.top + h * 0.14f,
            bounds.centerX() + visualWidth / 2f,
            bounds.top + h * 0.14f + visualHeight,
        )
        val statusTitle = RectF(bounds.left, bounds.top, bounds.right, bounds.top + h * 0.09f)
        val statusBody = RectF(bounds.left, bounds.top + h * 0.91f, bounds.right, bounds.bottom)
        val selection = RectF(bounds.left, bounds.top + h * 0.09f, bounds.right, bounds.top + h * 0.14f)
        val buttonTop = bounds.top + h * 0.72f
        val buttonBottom = bounds.top + h * 0.89f
        return PanelLayout(
            visual = visual,
            statusTitle = statusTitle,
            statusBody = statusBody,
            selection = selection,
            secondaryButton = RectF(bounds.left, buttonTop, bounds.left + half, buttonBottom),
            primaryButton = RectF(bounds.left + half + gap, buttonTop, bounds.right, buttonBottom),
        )
    }

    /**
     * dRadius is the side of each square d-pad arm, placed one arm away from the d-pad center. For
     * w=400 and h=200, dRadius=min(42,36)=36 and the center is (100,114), so UP spans x 82–118 and
     * y 60–96.
     */
    fun actionRects(bounds: RectF): Map<ControllerAction, RectF> {
        val w = bounds.width()
        val h = bounds.height()
        val dRadius = min(w * 0.105f, h * 0.18f)
        val dCenterX = bounds.left + w * 0.25f
        val dCenterY = bounds.top + h * 0.57f
        val aRadius = min(w * 0.065f, h * 0.115f)
        val faceCenterX = bounds.left + w * 0.76f
        val faceCenterY = bounds.top + h * 0.56f
        // linkedMapOf keeps insertion order, which fixes the order in which draw paints the
        // buttons.
        return linkedMapOf(
            ControllerAction.GBA_L to RectF(bounds.left + w * 0.10f, bounds.top + h * 0.08f, bounds.left + w * 0.36f, bounds.top + h * 0.24f),
            ControllerAction.GBA_R to RectF(bounds.left + w * 0.64f, bounds.top + h * 0.08f, bounds.left + w * 0.90f, bounds.top + h * 0.24f),
            ControllerAction.GBA_UP to RectF(dCenterX - dRadius / 2f, dCenterY - dRadius * 1.5f, dCenterX + dRadius / 2f, dCenterY - dRadius / 2f),
            ControllerAction.GBA_DOWN to RectF(dCenterX - dRadius / 2f, dCenterY + dRadius / 2f, dCenterX + dRadius / 2f, dCenterY + dRadius * 1.5f),
            ControllerAction.GBA_LEFT to RectF(dCenterX - dRadius * 1.5f, dCenterY - dRadius / 2f, dCenterX - dRadius / 2f, dCenterY + dRadius / 2f),
            ControllerAction.GBA_RIGHT to RectF(dCenterX + dRadius / 2f, dCenterY - dRadius / 2f, dCenterX + dRadius * 1.5f, dCenterY + dRadius / 2f),
            ControllerAction.GBA_A to RectF(faceCenterX + aRadius * 0.35f, faceCenterY - aRadius, faceCenterX + aRadius * 2.35f, faceCenterY + aRadius),
            ControllerAction.GBA_B to RectF(faceCenterX - aRadius * 1.75f, faceCenterY - aRadius * 0.05f, faceCenterX + aRadius * 0.25f, faceCenterY + aRadius * 1.95f),
            ControllerAction.GBA_SELECT to RectF(bounds.left + w * 0.39f, bounds.top + h * 0.72f, bounds.left + w * 0.49f, bounds.top + h * 0.82f),
            ControllerAction.GBA_START to RectF(bounds.left + w * 0.51f, bounds.top + h * 0.72f, bounds.left + w * 0.61f, bounds.top + h * 0.82f),
        )
    }

    fun draw(canvas: Canvas, bounds: RectF, paint: Paint, regularTypeface: Typeface, mediumTypeface: Typeface, palette: Palette, target: ControllerAction?, pressed: Set<ControllerAction>, enabled: Boolean) {
        val corner = min(bounds.width(), bounds.height()) * 0.09f
        paint.style = Paint.Style.FILL
        paint.color = palette.body
        canvas.drawRoundRect(bounds, corner, corner, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = min(bounds.width(), bounds.height()) * 0.006f
        paint.color = palette.border
        canvas.drawRoundRect(bounds, corner, corner, paint)
        paint.style = Paint.Style.FILL
        // Each pass ends by restoring FILL, so the next button's fill is not drawn as an outline.
        for ((action, rect) in actionRects(bounds)) {
            val active = action == target || action in pressed
            paint.color = if (active && enabled) palette.activeSurface else palette.surface
            val radius = when (action) {
                // A and B rectangles are 2·aRadius squares, so a corner radius of half the width
                // turns them into circles.
                ControllerAction.GBA_A, ControllerAction.GBA_B -> rect.width() / 2f
                else -> min(rect.width(), rect.height()) * 0.28f
            }
            canvas.drawRoundRect(rect, radius, radius, paint)
            paint.style = Paint.Style.STROKE
            // Only the target gets the thick outline, while a button that is merely pressed keeps
            // the thin stroke in the active color.
            paint.strokeWidth = min(bounds.width(), bounds.height()) * if (action == target) 0.012f else 0.004f
            paint.color = if (active && enabled) palette.activeSurface else palette.border
            canvas.drawRoundRect(rect, radius, radius, paint)
            paint.style = Paint.Style.FILL
            // first throws if the GBA schema has no descriptor for an action placed above.
            val descriptor = ControllerSystemSchemas.gba.first { it.action == action }
            drawCenteredText(canvas, paint, descriptor.compactLabel, rect, min(rect.height() * 0.40f, bounds.height() * 0.055f), if (active && enabled) palette.activeContent else if (enabled) palette.text else palette.muted, mediumTypeface)
        }
        drawCenteredText(
            canvas,
            paint,
            "GBA",
            RectF(bounds.left + bounds.width() * 0.40f, bounds.top + bounds.height() * 0.44f, bounds.left + bounds.width() * 0.60f, bounds.top + bounds.height() * 0.62f),
            bounds.height() * 0.060f,
            palette.muted,
            regularTypeface,
        )
    }

    private fun drawCenteredText(canvas: Canvas, paint: Paint, value: String, rect: RectF, size: Float, color: Int, typeface: Typeface) {
        paint.color = color
        paint.textSize = size
        paint.typeface = typeface
        paint.textAlign = Paint.Align.CENTER
        val metrics = paint.fontMetrics
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline until the glyph box is centered on the rectangle.
        canvas.drawText(value, rect.centerX(), rect.centerY() - (metrics.ascent + metrics.descent) / 2f, paint)
        paint.textAlign = Paint.Align.LEFT
    }
}
