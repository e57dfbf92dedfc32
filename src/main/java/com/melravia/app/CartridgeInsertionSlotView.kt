/*
 * Draws the slot in a 1280x720 design space, scaled uniformly and anchored 132 design units below
 * the view's centre. The layers go back to front: shadow ellipse, gradient lip, cavity, lower lip,
 * highlight streak, and the lamp bar when lit. Each property setter invalidates the view, so any
 * change triggers a redraw.
 */
package com.melravia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Draws the cartridge slot mouth, its shadow and the signal lamp. */
class CartridgeInsertionSlotView(
    context: Context
) : View(context) {
    private val palette = GameTransitionPalette.from(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    /**
     * The gradient runs from y -23 to 29 in the scaled local space, which brackets the lip
     * rectangle drawn from -22 to 27.
     */
    private val lipShader = LinearGradient(
        0f,
        -23f,
        0f,
        29f,
        intArrayOf(palette.lipTop, palette.lipBottom),
        null,
        Shader.TileMode.CLAMP
    )
    /**
     * The gradient has a unit radius, and the canvas scale in onDraw stretches it into the shadow
     * ellipse.
     */
    private val shadowShader = RadialGradient(
        0f,
        0f,
        1f,
        intArrayOf(palette.shadow, Color.TRANSPARENT),
        null,
        Shader.TileMode.CLAMP
    )

    var engagement = 0f
        set(value) {
            field = value
            invalidate()
        }
    var lamp = 0f
        set(value) {
            field = value
            invalidate()
        }
    var alignment = CartridgeInsertionAlignment()
        set(value) {
            field = value
            invalidate()
        }
    var reveal = 1f
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        // The design area is fitted inside the view without distortion; 1920x1080 gives min(1.5,
        // 1.5) = 1.5.
        val scale = minOf(
            width / 1280f,
            height / 720f
        )
        val centerX = width / 2f
        val mouthHalfWidth = alignment.mouthHalfWidth
        val slotY = height / 2f + 132f * scale
        canvas.save()
        canvas.translate(centerX, slotY)
        canvas.scale(scale, scale)

        canvas.save()
        canvas.translate(0f, 12f)
        // The shadow widens with the mouth, and its vertical radius goes from 26 at engagement 0
        // to 34 at engagement 1.
        canvas.scale(42f + mouthHalfWidth, 26f + engagement * 8f)
        paint.shader = shadowShader
        canvas.drawCircle(0f, 0f, 1f, paint)
        canvas.restore()

        paint.shader = lipShader
        bounds.set(-mouthHalfWidth - 22f, -22f, mouthHalfWidth + 22f, 27f)
        canvas.drawRoundRect(bounds, 10f, 10f, paint)
        // The shader is cleared so the solid colours below take effect.
        paint.shader = null

        paint.color = palette.cavity
        bounds.set(-mouthHalfWidth, -12f, mouthHalfWidth, 9f)
        canvas.drawRoundRect(bounds, 4f, 4f, paint)

        paint.color = palette.lipBottom
        bounds.set(-mouthHalfWidth, 0f, mouthHalfWidth, 10f)
        canvas.drawRoundRect(bounds, 4f, 4f, paint)

        paint.color = palette.lipTop
        // Alpha is set after the colour because setting the colour also replaces alpha. It is
        // reset to 255 afterwards so later fills are opaque.
        paint.alpha = 75
        bounds.set(-mouthHalfWidth + 18f, 0f, mouthHalfWidth * 0.65f, 1.2f)
        canvas.drawRoundRect(bounds, 0.7f, 0.7f, paint)
        paint.alpha = 255

        if (lamp > 0f) {
            paint.color = palette.signal
            // A lamp value of 1 gives alpha 215, and 0.5 gives 107.
            paint.alpha = (215 * lamp).toInt()
            bounds.set(-22f, 20f, 22f, 23f)
            canvas.drawRoundRect(bounds, 1.5f, 1.5f, paint)
            paint.alpha = 255
        }

        canvas.restore()
    }
}
