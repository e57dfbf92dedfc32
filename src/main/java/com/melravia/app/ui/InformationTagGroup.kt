/*
 * Builds outlined tags of one fixed size for a closed set of labels, either as standalone
 * TextViews or as spans inside a title string. Construction measures every label once with the
 * shared text paint and fixes a single width and height for the whole group, so tags with
 * different labels line up. After that, view, prefix and suffix accept only labels from that set
 * and reuse those sizes, and the inner span draws with the same paint, stroke and radius.
 */
package com.melravia.app.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ReplacementSpan
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import com.melravia.app.R
import kotlin.math.ceil
import kotlin.math.floor

class InformationTagGroup(
    private val ui: PocketUiControls,
    labels: List<String>,
) {
    /**
     * Duplicate labels collapse here, and the set backs the membership checks in view, prefix and
     * suffix.
     */
    private val members = labels.toSet()

    init {
        // Throws IllegalArgumentException on an empty set or any blank label; the width
        // computation below also needs a non-empty list.
        require(members.isNotEmpty() && members.all { it.isNotBlank() })
    }

    private val density = ui.context.resources.displayMetrics.density
    /**
     * The outline is one dp wide, expressed in pixels.
     */
    private val stroke = density
    private val radius = 4 * density
    private val ink = ui.colors.text
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = ui.context.resources.getFont(R.font.alibaba_puhuiti_3_55_regular)
        textSize = ui.sp(12f)
        color = ink
    }
    /**
     * Every tag in the group uses this width: the widest label plus padding and outline on both
     * sides, rounded up to whole pixels.
     */
    val widthPx: Int
    val heightPx: Int

    init {
        // With density 2 and a widest label of 30 px, this gives ceil(30 + 2 * (12 + 2)) = 58.
        widthPx = InformationTagLayout.width(
            members.map { textPaint.measureText(it) },
            6 * density, stroke,
        )
        val metrics = textPaint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        // The height is the larger of 22 dp and the taller of the 18 sp line or the font's
        // ascent-to-descent span, plus a 2 dp inset above and below.
        heightPx = InformationTagLayout.height(22 * density, ui.sp(18f), textHeight, 2 * density)
    }

    fun view(label: String): TextView {
        require(label in members)
        return ui.text(label).apply {
            typeface = textPaint.typeface
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPaint.textSize)
            includeFontPadding = false
            // Adds only the spacing needed to bring each line up to 18 sp, and adds none when the
            // font spacing already exceeds that.
            setLineSpacing((ui.sp(18f) - paint.fontSpacing).coerceAtLeast(0f), 1f)
            gravity = Gravity.CENTER
            // Setting both min and max to the group width makes every tag view the same width,
            // whatever its own label.
            minWidth = widthPx
            maxWidth = widthPx
            minimumHeight = heightPx
            val horizontal = floor(7 * density).toInt()
            val vertical = ceil(2 * density).toInt()
            setPadding(horizontal, vertical, horizontal, vertical)
            setTextColor(ink)
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = radius
                // The stroke width is rounded up because setStroke takes whole pixels.
                setStroke(ceil(stroke).toInt(), ink)
            }
            isClickable = false
            isFocusable = false
            stateListAnimator = null
        }
    }

    fun prefix(label: String, title: String): SpannableString {
        require(label in members)
        return SpannableString("$label $title").apply {
            // The span covers the label and the following space, so that space becomes part of the
            // tag area; getSize reserves an 8 dp gap after the outline.
            setSpan(TagSpan(label), 0, label.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun suffix(label: String, title: String): SpannableString {
        require(label in members)
        return SpannableString("$title $label").apply {
            // The span starts at the separating space; leadingGap shifts the outline right by the
            // same 8 dp, so the gap sits before the tag.
            setSpan(
                TagSpan(label, leadingGap = true),
                title.length,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    // Draws the label as an outlined tag inline with the surrounding text.
    private inner class TagSpan(
        private val label: String,
        private val leadingGap: Boolean = false,
    ) : ReplacementSpan() {
        /**
         * Vertical middle of the host text relative to its baseline, usually above it because
         * ascent is negative.
         */
        private fun center(paint: Paint) = (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f

        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            // When metrics are requested, the line is widened so that a tag heightPx tall, centred
            // on the text middle, fits; the font's own extents are kept where they are already
            // larger.
            if (fm != null) {
                val base = paint.fontMetricsInt
                fm.ascent = minOf(base.ascent, floor(center(paint) - heightPx / 2f).toInt())
                fm.descent = maxOf(base.descent, ceil(center(paint) + heightPx / 2f).toInt())
                fm.top = minOf(base.top, fm.ascent)
                fm.bottom = maxOf(base.bottom, fm.descent)
                fm.leading = base.leading
            }
            return widthPx + ui.dp(8)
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
            val centerY = y + center(paint)
            val left = x + if (leadingGap) ui.dp(8) else 0
            // Working on a copy leaves the shared paint's fill style intact for the label text.
            val stroked = Paint(textPaint).apply {
                style = Paint.Style.STROKE
                strokeWidth = stroke
            }
            // The rectangle is inset by half the stroke so the centred outline stays inside
            // widthPx by heightPx.
            canvas.drawRoundRect(
                RectF(
                    left + stroke / 2,
                    centerY - heightPx / 2f + stroke / 2,
                    left + widthPx - stroke / 2,
                    centerY + heightPx / 2f - stroke / 2,
                ),
                radius,
                radius,
                stroked,
            )
            // Centres the label's ascent-to-descent box on centerY, which is also the centre of
            // the outline.
            val baseline = centerY - (textPaint.ascent() + textPaint.descent()) / 2f
            canvas.drawText(label, left + (widthPx - textPaint.measureText(label)) / 2f, baseline, textPaint)
        }
    }
}
