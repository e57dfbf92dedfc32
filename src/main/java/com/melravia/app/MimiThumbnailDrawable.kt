/*
 * Paints a rounded tile whose color is surface blended 6% toward ink, then the line face in ink,
 * scaled from the shorter side. MimiThumbnailMotion.face picks the face from the time elapsed
 * since epoch and the animated flag.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock

/** Rounded tile with the line face; when animated, the face follows the time since animation started. */
class MimiThumbnailDrawable(val key: String, val ink: Int, val surface: Int) : Drawable() {
    private val paint = Paint()
    private var epoch = 0L
    private var fade = 255
    var animated = false
        set(value) {
            // Epoch resets only on a false-to-true change, so setting true again while animating
            // does not restart the time.
            if (value && !field) epoch = SystemClock.uptimeMillis()
            field = value
        }

    override fun getIntrinsicWidth() = 48
    override fun getIntrinsicHeight() = 48
    override fun setAlpha(alpha: Int) { fade = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Suppress("DEPRECATION") override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun draw(c: Canvas) {
        val b = RectF(bounds)
        val side = minOf(b.width(), b.height())
        paint.color = Color.rgb(
            (Color.red(surface) * .94 + Color.red(ink) * .06).toInt(),
            (Color.green(surface) * .94 + Color.green(ink) * .06).toInt(),
            (Color.blue(surface) * .94 + Color.blue(ink) * .06).toInt())
        // Color.rgb gives an opaque color, so the tile's alpha comes from fade alone.
        paint.alpha = fade
        c.drawRoundRect(b, side / 6f, side / 6f, paint)
        val face = MimiThumbnailMotion.face(SystemClock.uptimeMillis() - epoch, animated)
        // With 32 cells across 78% of the side, a 48-pixel tile gives cells of about 1.17 pixels.
        // The offsets of 22 and 13 roughly center the lit cells, which span columns 7–36 and rows
        // 5–21, so the face fits even though the full 44-column grid is wider.
        val block = side * .78f / 32f
        val x = b.centerX() - 22 * block; val y = b.centerY() - 13 * block
        paint.color = ink
        // Scales ink's own alpha by fade; for example, ink alpha 255 with fade 128 draws at 128.
        paint.alpha = Color.alpha(ink) * fade / 255
        MimiLine.draw(face) { cx, cy ->
            c.drawRect(x + cx * block, y + cy * block, x + (cx + 1) * block, y + (cy + 1) * block, paint)
        }
    }
}
