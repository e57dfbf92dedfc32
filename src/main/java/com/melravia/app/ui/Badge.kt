/*
 * Builds purple badges in three forms. The first is an inline count or dot badge, drawn by a
 * replacement span over the value part of a "title value" string. The second is a standalone dot
 * drawable, and the third is a dot overlay pinned to a view. The span sizes its pill with
 * BadgeLayout and the white label paint, and widens the line's font metrics so the pill fits.
 * attachDot appends the announcement to the anchor's content description, puts the dot in the
 * host's overlay and repositions it before every draw until it is closed or either view detaches.
 */
package com.melravia.app.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ReplacementSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.melravia.app.R
import kotlin.math.ceil
import kotlin.math.floor

class Badge(private val ui: PocketUiControls) {
    companion object {
        const val PURPLE = 0xFF7552CC.toInt()
    }

    private val density = ui.context.resources.displayMetrics.density
    /**
     * One white label paint both measures each pill and draws its digits, so the measured size and
     * the drawn text agree.
     */
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = ui.context.resources.getFont(R.font.alibaba_puhuiti_3_55_regular)
        textSize = ui.sp(12f)
    }

    /** Appends a compact inline count badge to the title. */
    fun countSuffix(title: String, count: Int): CharSequence =
        BadgeLayout.label(count)?.let { suffix(title, it, dot = false) } ?: title

    /** Appends a count-free dot badge to the title. */
    fun dotSuffix(title: String, announcement: String): CharSequence {
        // The announcement becomes the text the span covers, so it must say something.
        require(announcement.isNotBlank())
        return suffix(title, announcement, dot = true)
    }

    private fun suffix(title: String, value: String, dot: Boolean): SpannableString {
        // The span covers the space and the value. For "Inbox" and "5" it runs from 5 to 7 of
        // "Inbox 5", so " 5" is drawn as the badge while the string itself still holds the value.
        val text = SpannableString("$title $value")
        text.setSpan(
            BadgeSpan(if (dot) null else value),
            title.length,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return text
    }

    private fun drawDot(
        canvas: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        alpha: Int = 255,
        filter: ColorFilter? = null,
    ) {
        // A full white circle with a purple circle of two-thirds the radius over it leaves a white
        // ring. A new paint on each call applies the given alpha and filter.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = filter }
        paint.color = Color.WHITE
        paint.alpha = alpha
        canvas.drawCircle(x, y, radius, paint)
        paint.color = PURPLE
        paint.alpha = alpha
        canvas.drawCircle(x, y, radius * 2f / 3f, paint)
    }

    /**
     * Each call returns a new 12 dp dot with its own alpha and filter state, and setting either
     * one redraws it.
     */
    fun dotDrawable(): Drawable = object : Drawable() {
        private var alphaValue = 255
        private var filter: ColorFilter? = null
        override fun getIntrinsicWidth(): Int = ui.dp(12)
        override fun getIntrinsicHeight(): Int = ui.dp(12)
        override fun draw(canvas: Canvas) = drawDot(
            canvas,
            bounds.exactCenterX(),
            bounds.exactCenterY(),
            minOf(bounds.width(), bounds.height()) / 2f,
            alphaValue,
            filter,
        )
        override fun setAlpha(alpha: Int) {
            alphaValue = alpha.coerceIn(0, 255)
            invalidateSelf()
        }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            filter = colorFilter
            invalidateSelf()
        }
        @Deprecated("Required Android Drawable API")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /** Attaches a count-free dot over the anchor's top-end corner; the anchor must be a descendant of host. */
    fun attachDot(host: ViewGroup, anchor: View, announcement: String): AutoCloseable {
        require(announcement.isNotBlank() && host.isAttachedToWindow && anchor.isAttachedToWindow)
        var cursor = anchor.parent
        // Walks up the parents until it reaches host or a parent that is not a View, such as the
        // view root. The next check fails unless host was found.
        while (cursor is View && cursor != host) cursor = cursor.parent
        require(cursor === host)
        return DotAttachment(host, anchor, announcement)
    }

    private inner class BadgeSpan(private val value: String?) : ReplacementSpan() {
        /**
         * Count badges take their size from the measured label, while dots use a fixed 12 dp
         * square.
         */
        private val size = value?.let {
            BadgeLayout.countSize(ink.measureText(it), ink.fontSpacing, density)
        } ?: BadgeLayout.Size(ui.dp(12), ui.dp(12))

        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            // Grows ascent and descent so a badge centred on the text's middle fits the line. With
            // a centre of −5 and a badge height of 20, ascent becomes at most −15 and descent at
            // least 5.
            fm?.let {
                val base = paint.fontMetricsInt
                val center = (paint.ascent() + paint.descent()) / 2f
                fm.ascent = minOf(base.ascent, floor(center - size.height / 2f).toInt())
                fm.descent = maxOf(base.descent, ceil(center + size.height / 2f).toInt())
                fm.top = minOf(base.top, fm.ascent)
                fm.bottom = maxOf(base.bottom, fm.descent)
                fm.leading = base.leading
            }
            // The width reserves an 8 dp gap before the badge plus the badge's own width.
            return ui.dp(8) + size.width
        }

        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            // Both dot and pill are centred on the text's vertical middle, which sits above the
            // baseline y because ascent is negative.
            val baseline = y + (paint.ascent() + paint.descent()) / 2f
            val left = x + ui.dp(8)
            if (value == null) {
                drawDot(canvas, left + size.width / 2f, baseline, size.height / 2f)
                return
            }
            canvas.drawRoundRect(
                RectF(left, baseline - size.height / 2f, left + size.width, baseline + size.height / 2f),
                size.height / 2f,
                size.height / 2f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PURPLE },
            )
            canvas.drawText(
                value,
                left + (size.width - ink.measureText(value)) / 2f,
                baseline - (ink.ascent() + ink.descent()) / 2f,
                ink,
            )
        }
    }

    /**
     * Ties one dot to an anchor view. It lives until close(), which runs at most once and is also
     * triggered when host or anchor detaches.
     */
    private inner class DotAttachment(
        private val host: ViewGroup,
        private val anchor: View,
        announcement: String,
    ) : AutoCloseable, ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        private val drawable = dotDrawable()
        private val observer = host.viewTreeObserver
        private val originalDescription = anchor.contentDescription
        /**
         * A non-blank existing description gets the announcement appended after a comma, as in
         * "Settings, new update". Otherwise the announcement stands alone.
         */
        private val description = originalDescription
            ?.takeIf { it.isNotBlank() }
            ?.let { "$it, $announcement" } ?: announcement
        private var closed = false

        init {
            anchor.contentDescription = description
            host.overlay.add(drawable)
            observer.addOnPreDrawListener(this)
            host.addOnAttachStateChangeListener(this)
            anchor.addOnAttachStateChangeListener(this)
            // Places the dot right away instead of waiting for the next pre-draw pass.
            onPreDraw()
        }

        override fun onPreDraw(): Boolean {
            // Every path returns true, so the frame is never cancelled.
            if (closed) return true
            val anchorBounds = Rect()
            // A hidden or fully clipped anchor collapses the dot to empty bounds rather than
            // removing it, so it can reappear on a later pass.
            if (!anchor.isShown || !anchor.getLocalVisibleRect(anchorBounds)) {
                drawable.setBounds(0, 0, 0, 0)
                return true
            }
            val right = anchor.width - ui.dp(8)
            val top = ui.dp(8)
            val dot = ui.dp(6)
            // A 12 dp square centred 8 dp in from the anchor's top-right corner, in anchor
            // coordinates.
            val bounds = Rect(right - dot, top - dot, right + dot, top + dot)
            // The dot is shown only when the whole square is visible, so a partly clipped corner
            // hides it.
            if (!anchorBounds.contains(bounds)) {
                drawable.setBounds(0, 0, 0, 0)
                return true
            }
            // Moves the square from anchor space to host space through both screen positions,
            // because overlay bounds are in host coordinates.
            val anchorLocation = IntArray(2).also(anchor::getLocationOnScreen)
            bounds.offset(anchorLocation[0], anchorLocation[1])
            val hostLocation = IntArray(2).also(host::getLocationOnScreen)
            bounds.offset(-hostLocation[0], -hostLocation[1])
            // Bounds are reset and redrawn only when they change.
            if (drawable.bounds != bounds) {
                drawable.setBounds(bounds)
                drawable.invalidateSelf()
            }
            return true
        }

        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) = close()
        override fun close() {
            if (closed) return
            closed = true
            host.overlay.remove(drawable)
            // The observer captured at construction may have died since, and removing a listener
            // from a dead observer throws.
            if (observer.isAlive) observer.removeOnPreDrawListener(this)
            host.removeOnAttachStateChangeListener(this)
            anchor.removeOnAttachStateChangeListener(this)
            // The old description is restored only if nothing else replaced it after attach.
            if (anchor.contentDescription == description) anchor.contentDescription = originalDescription
        }
    }
}
