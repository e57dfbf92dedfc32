/*
 * Draws one glyph string from the bundled material_icons font as a Drawable. The text size equals
 * the smaller side of the bounds. Paint.Align.CENTER centres the glyph horizontally, and a
 * baseline offset centres it vertically.
 */
package com.melravia.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import com.melravia.app.R
import kotlin.math.min

/** Draws one icon-font glyph centred in its bounds. */
private class ReviewGlyph(ui: PocketUiControls, private val glyph: String, ink: Int = ui.colors.text) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = ui.context.resources.getFont(R.font.material_icons); textAlign = Paint.Align.CENTER; color = ink }
    override fun draw(canvas: Canvas) {
        paint.textSize = min(bounds.width(), bounds.height()).toFloat()
        // Ascent is negative and descent positive, so with ascent -20 and descent 6 the baseline
        // sits 7 px below the centre.
        canvas.drawText(glyph, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reported as translucent because the pixels around the glyph stay transparent.
     */
    @Deprecated("Drawable compatibility")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
