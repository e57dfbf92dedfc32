/*
 * Keeps a copy of a head outline and clears it from a canvas, stroking slightly past the outline's
 * edge.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

class MimiHeadOcclusion(original: Path) {
    val coverage = Path()

    init {
        // A union of the path with itself copies it into coverage; check throws if the op fails.
        check(coverage.op(original, original, Path.Op.UNION))
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        style = Paint.Style.FILL_AND_STROKE
        strokeJoin = Paint.Join.ROUND
    }

    fun draw(canvas: Canvas, pixelsPerCell: Float) {
        // On a canvas scaled by pixelsPerCell, this comes to a stroke of 2 pixels.
        paint.strokeWidth = 2f / pixelsPerCell
        canvas.drawPath(coverage, paint)
    }
}
