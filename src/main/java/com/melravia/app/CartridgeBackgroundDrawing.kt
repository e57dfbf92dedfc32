/*
 * Paints two background layers onto a Canvas: gradient bands that darken all four edges, and a
 * grid of round dots spaced 22 times scale. The edge shaders are rebuilt only when the size
 * changes and stay in their paints between calls. The point buffer grows and is reused, so one
 * instance carries drawing state across frames.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import kotlin.math.ceil
import kotlin.math.roundToInt

internal class CartridgeBackgroundDrawing {
    /**
     * Paints for the top, bottom, left and right bands, in that index order.
     */
    private val edges = Array(4) { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val dots = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Reusable x,y pairs for drawPoints; it only ever grows.
     */
    private var points = FloatArray(0)
    private var cachedWidth = 0
    private var cachedHeight = 0

    fun drawEdges(canvas: Canvas, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        // Shaders depend on size, so they are rebuilt only when it changes. Top and bottom fade
        // from alpha 48 over 36% of the height; the sides fade from alpha 38 over 28% of the
        // width.
        if (cachedWidth != width || cachedHeight != height) {
            val strong = intArrayOf(Color.argb(48, 48, 56, 61), Color.TRANSPARENT)
            val soft = intArrayOf(Color.argb(38, 48, 56, 61), Color.TRANSPARENT)
            val positions = floatArrayOf(0f, 1f)
            edges[0].shader = LinearGradient(0f, 0f, 0f, heightF * 0.36f, strong, positions, Shader.TileMode.CLAMP)
            edges[1].shader = LinearGradient(0f, heightF, 0f, heightF * 0.64f, strong, positions, Shader.TileMode.CLAMP)
            edges[2].shader = LinearGradient(0f, 0f, widthF * 0.28f, 0f, soft, positions, Shader.TileMode.CLAMP)
            edges[3].shader = LinearGradient(widthF, 0f, widthF * 0.72f, 0f, soft, positions, Shader.TileMode.CLAMP)
            cachedWidth = width
            cachedHeight = height
        }
        // The bands overlap at the corners, so the corners are darkened by two bands.
        canvas.drawRect(0f, 0f, widthF, heightF * 0.36f, edges[0])
        canvas.drawRect(0f, heightF * 0.64f, widthF, heightF, edges[1])
        canvas.drawRect(0f, 0f, widthF * 0.28f, heightF, edges[2])
        canvas.drawRect(widthF * 0.72f, 0f, widthF, heightF, edges[3])
    }

    fun drawDots(
        canvas: Canvas,
        width: Int,
        height: Int,
        scale: Float,
        startX: Float,
        startY: Float,
        color: Int,
        alpha: Int,
        depth: Boolean,
    ) {
        // A zero, negative or non-finite scale would make spacing unusable and the stepping loops
        // below would never end.
        if (width <= 0 || height <= 0 || scale.isInfinite() || scale.isNaN() || scale <= 0f) return
        val spacing = 22f * scale
        // Step the grid origin back until it lies at or before the top-left corner.
        var offsetX = startX
        while (offsetX > 0f) offsetX -= spacing
        var offsetY = startY
        while (offsetY > 0f) offsetY -= spacing
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        // Two extra columns and rows pad the count so the buffer covers every point the loops
        // emit. With width 1080, scale 2.75 and offsetX -10, that is ceil(1090/60.5)+2 = 21.
        val columns = ceil((widthF - offsetX) / spacing).toInt() + 2
        val rows = ceil((heightF - offsetY) / spacing).toInt() + 2
        // Depth mode draws one row per drawPoints call, so it needs space for a single row; flat
        // mode draws the whole grid at once.
        val bandCount = if (depth) 1 else rows
        val capacity = columns * 2 * bandCount
        if (points.size < capacity) points = FloatArray(capacity)
        dots.color = color
        if (depth) {
            var y = offsetY
            while (y <= heightF) {
                // t is the row's fraction of the height. Alpha scales from 0.38 at the top to 1.10
                // at the bottom, clamped to 255, and stroke width grows from 0.95 to 2.0 times
                // 2*scale.
                val t = (y / heightF).coerceIn(0f, 1f)
                dots.alpha = (alpha * (0.72f * t + 0.38f)).roundToInt().coerceIn(0, 255)
                dots.strokeWidth = (t * 1.05f + 0.95f) * scale * 2f
                var index = 0
                var x = offsetX
                while (x <= widthF) {
                    points[index++] = x
                    points[index++] = y
                    x += spacing
                }
                canvas.drawPoints(points, 0, index, dots)
                y += spacing
            }
        } else {
            dots.alpha = alpha
            dots.strokeWidth = 1.8f * scale * 2f
            var index = 0
            var x = offsetX
            while (x <= widthF) {
                var y = offsetY
                while (y <= heightF) {
                    points[index++] = x
                    points[index++] = y
                    y += spacing
                }
                x += spacing
            }
            canvas.drawPoints(points, 0, index, dots)
        }
    }
}
