/*
 * Turns encoded image bytes into a 1024x1024 ARGB pixel buffer. The image is flipped vertically,
 * then scaled to cover a fixed sub-rectangle of a white canvas, which is given by U/V fractions
 * and clipped to. The pixels are then copied into a direct ByteBuffer that is ready to read from
 * position zero. It returns null when decoding fails. Every intermediate bitmap is recycled in
 * finally, so only the buffer outlives the call.
 */
package com.melravia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF

import java.nio.ByteBuffer

internal object CartridgeCoverPreparation {
    const val SIZE = 1024

    fun prepare(raw: ByteArray): PreparedCartridgeCover? {
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
        var flipped: Bitmap? = null
        var cover: Bitmap? = null
        return try {
            val matrix = Matrix().apply { postScale(1f, -1f, decoded.width / 2f, decoded.height / 2f) }
            flipped = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            cover = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(cover)
            canvas.drawColor(Color.WHITE)
            val clipX = U_MIN * SIZE
            val clipY = V_MIN * SIZE
            val clipWidth = (U_MAX - U_MIN) * SIZE
            val clipHeight = (V_MAX - V_MIN) * SIZE
            // The larger factor makes the image fill the whole clip area and clipRect cuts the
            // overflow. For example, the clip is about 701x355, so a 1000x1000 image scales by
            // 0.701 to 701x701 and is centred vertically.
            val scale = maxOf(clipWidth / flipped.width, clipHeight / flipped.height)
            val drawWidth = flipped.width * scale
            val drawHeight = flipped.height * scale
            val target = RectF(
                clipX + (clipWidth - drawWidth) / 2f,
                clipY + (clipHeight - drawHeight) / 2f,
                clipX + (clipWidth + drawWidth) / 2f,
                clipY + (clipHeight + drawHeight) / 2f,
            )
            canvas.save()
            canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight)
            canvas.drawBitmap(flipped, null, target, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            canvas.restore()
            // ARGB_8888 uses 4 bytes per pixel, so this is 1024*1024*4 bytes.
            val buffer = ByteBuffer.allocateDirect(SIZE * SIZE * 4)
            cover.copyPixelsToBuffer(buffer)
            // Sets the limit to the bytes written and rewinds the position to 0 for the reader.
            buffer.flip()
            PreparedCartridgeCover(buffer)
        } finally {
            cover?.recycle()
            // createBitmap can hand back its source, so the identity check keeps the decoded
            // bitmap from being recycled twice.
            if (flipped != null && flipped !== decoded) flipped.recycle()
            decoded.recycle()
        }
    }

    /**
     * These are fractions of SIZE: U bounds x and V bounds y in canvas coordinates.
     */
    private const val U_MIN = 0.162f
    private const val U_MAX = 0.847f
    private const val V_MIN = 0.303f
    private const val V_MAX = 0.650f
}
