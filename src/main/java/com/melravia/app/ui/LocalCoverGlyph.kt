/*
 * Draws one text glyph in the bundled icon font, centered in its bounds and scaled to the shorter
 * side. The color comes from the controls' content color list and follows the drawable state. The
 * alpha passed to setAlpha is stored so that state changes can combine it with the state color.
 */
package com.melravia.app.ui

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.melravia.app.R

class LocalCoverGlyph(ui: PocketUiControls, private val glyph: String) : Drawable() {
    private val colors: ColorStateList = ui.contentColors(false)
    /**
     * Kept separately because assigning paint.color in onStateChange replaces the paint's alpha.
     */
    private var hostAlpha = 255
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = ui.context.resources.getFont(R.font.material_icons)
        textAlign = Paint.Align.CENTER
        color = colors.defaultColor
    }

    override fun draw(canvas: Canvas) {
        // Uses the shorter side, so 48 by 32 bounds give a 32-pixel glyph that fits both ways.
        paint.textSize = minOf(bounds.width(), bounds.height()).toFloat()
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyph sits on the vertical center.
        canvas.drawText(
            glyph,
            bounds.exactCenterX(),
            bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2,
            paint,
        )
    }

    override fun onStateChange(state: IntArray): Boolean {
        paint.color = colors.getColorForState(state, colors.defaultColor)
        // Scales the state color's own alpha by the host alpha; for example, 128 times 128 divided
        // by 255 gives 64.
        paint.alpha = paint.alpha * hostAlpha / 255
        invalidateSelf()
        // Always reports a change, so any state update triggers a redraw.
        return true
    }

    override fun isStateful(): Boolean = true

    override fun setAlpha(alpha: Int) {
        hostAlpha = alpha
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable compatibility")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
