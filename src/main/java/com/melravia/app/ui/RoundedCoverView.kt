/*
 * An ImageView that clips its drawable to a rounded rectangle. When the drawable is a
 * MimiThumbnailDrawable, it also switches that drawable's animated flag on or off and keeps
 * redrawing while animation is allowed. The lifecycle callbacks request a redraw when the view
 * becomes attached, resized, visible or focused, and turn animation off when it is hidden,
 * unfocused or detached; onDraw then decides again. The rect and path fields are reused on every
 * draw.
 */
package com.melravia.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.ImageView

import com.melravia.app.MimiThumbnailDrawable

import kotlin.math.min

class RoundedCoverView(context: Context) : ImageView(context) {
    private val imageRect = RectF()
    private val clip = Path()
    private val radius = 8f * resources.displayMetrics.density
    private val visibleRect = Rect()

    override fun onDraw(canvas: Canvas) {
        // With no drawable, plain ImageView drawing runs with no clip.
        val image = drawable ?: return super.onDraw(canvas)
        val thumbnail = image as? MimiThumbnailDrawable
        // getLocalVisibleRect returns false when the view is entirely off screen, so thumbnails
        // scrolled away stop animating.
        val animating = thumbnail != null && isShown && hasWindowFocus() && ValueAnimator.areAnimatorsEnabled() &&
            getLocalVisibleRect(visibleRect)
        thumbnail?.animated = animating
        // Each animated frame schedules the next one 80 ms later; the loop ends on the first draw
        // where the condition is false.
        if (animating) postInvalidateDelayed(80)
        // Maps the drawable bounds through imageMatrix, then shifts them by the padding, giving
        // the image's rectangle in view coordinates.
        imageRect.set(image.bounds)
        imageMatrix.mapRect(imageRect)
        imageRect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        // Clamps to the content area; with no overlap nothing is drawn at all.
        if (!imageRect.intersect(paddingLeft.toFloat(), paddingTop.toFloat(),
                (width - paddingRight).toFloat(), (height - paddingBottom).toFloat())
        ) return
        // The corner radius is capped at half the shorter side: at density 2 the radius is 16 px,
        // so a 20 px tall image gets 10 px.
        val barrier = min(radius, min(imageRect.width() / 2f, imageRect.height() / 2f))
        clip.rewind()
        clip.addRoundRect(imageRect, barrier, barrier, Path.Direction.CW)
        // Save and restore keep the clip from leaking into later drawing on this canvas.
        val count = canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        postInvalidateOnAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) postInvalidateOnAnimation()
        else (drawable as? MimiThumbnailDrawable)?.animated = false
    }

    override fun onDetachedFromWindow() {
        (drawable as? MimiThumbnailDrawable)?.animated = false
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) postInvalidateOnAnimation()
        else (drawable as? MimiThumbnailDrawable)?.animated = false
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) postInvalidateOnAnimation()
        else (drawable as? MimiThumbnailDrawable)?.animated = false
    }
}
