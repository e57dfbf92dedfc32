/*
 * Builds the toast's visible row: a tone glyph and a message of up to two lines on the left, and
 * an optional action button on the right, all on a rounded overlay surface. tone() sets iconColor
 * and replaces the glyph drawable, and the init block calls it once with INFO so the glyph and
 * iconColor are set before the first measure. onMeasure caps the row at 680dp and gives the action
 * at most a third of the content width. The message gets what remains after the glyph, and the row
 * then measures itself at its natural width unless the parent asked for an exact width.
 */
package com.melravia.app.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.melravia.app.R

class PocketToastContent(
    private val ui: PocketUiControls
) : LinearLayout(ui.context) {
    /**
     * Two lines at most, with an ellipsis at the end. Horizontal scrolling is off so the text
     * wraps instead of running on in a single line.
     */
    val message = ui.text("", UiTextRole.BODY).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setHorizontallyScrolling(false)
    }
    /**
     * Starts GONE, so onMeasure reserves no space for it until something makes it VISIBLE. Its
     * minimum width keeps the tap target at least MIN_HIT_DP wide.
     */
    val action = ui.actionButton("", false) {}.apply {
        visibility = GONE
        minimumWidth = ui.dp(PocketUiSpec.MIN_HIT_DP)
        setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
    }
    /**
     * Colour from the last tone() call. It can be read from outside but is written only by tone().
     */
    var iconColor = 0
        private set
    /**
     * Decorative glyph, excluded from accessibility so screen readers announce only the message
     * and the action.
     */
    private val symbol = ImageView(context).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * Groups glyph and message so the outer row can give this group weight 1 and place the action
     * after it.
     */
    private val body = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(symbol, LayoutParams(ui.dp(24), ui.dp(24)).apply {
            marginEnd = ui.dp(12)
        })
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    init {
        tag = "feedback.toast.container"
        gravity = Gravity.CENTER_VERTICAL
        setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
        background = GradientDrawable().apply {
            val surface = NeutralUiTheme.overlaySurface(ui.colors.isDark)
            setColor(surface)
            cornerRadius = ui.dp(PocketUiSpec.CONTROL_RADIUS_DP).toFloat()
            setStroke(ui.dp(1), NeutralUiTheme.opacity(surface, 128))
        }
        elevation = ui.dp(4).toFloat()
        // A polite live region lets accessibility services announce changed content without
        // interrupting current speech.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(body, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(action, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = ui.dp(12)
        })
        tone(FeedbackTone.INFO)
    }

    /**
     * Looks up the colour for the tone and the current theme, then picks a glyph: SUCCESS gets one
     * glyph, WARNING and ERROR share one, and every other tone gets a third. Each call installs a
     * new drawable. Its Paint copies iconColor when it is created, so a colour change only shows
     * after another tone() call.
     */
    fun tone(value: FeedbackTone) {
        iconColor = FeedbackPresentationPolicy.toneColor(value, ui.colors.isDark)
        val glyph = when (value) {
            FeedbackTone.SUCCESS -> "\uE86C"
            FeedbackTone.WARNING, FeedbackTone.ERROR -> "\uE000"
            else -> "\uE88E"
        }
        symbol.setImageDrawable(object : Drawable() {
            private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = resources.getFont(R.font.material_icons)
                textSize = ui.dp(24).toFloat()
                textAlign = Paint.Align.CENTER
                color = iconColor
            }

            override fun draw(canvas: Canvas) {
                // Centres the text vertically. Ascent is negative and descent positive, so
                // subtracting their mean lowers the baseline. With ascent -22 and descent 6 the
                // mean is -8, and the baseline is centreY + 8.
                val baseline = bounds.exactCenterY() - (ink.ascent() + ink.descent()) / 2
                canvas.drawText(glyph, bounds.exactCenterX(), baseline, ink)
            }

            // Alpha and colour filter go straight to the paint, and the drawable is invalidated so
            // the change is redrawn.
            override fun setAlpha(alpha: Int) {
                ink.alpha = alpha
                invalidateSelf()
            }

            override fun setColorFilter(colorFilter: ColorFilter?) {
                ink.colorFilter = colorFilter
                invalidateSelf()
            }

            // Reported as translucent because the glyph covers only part of its bounds.
            @Deprecated("Drawable compatibility")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maximum = ui.dp(680)
        // A parent with no width limit gets the 680dp cap; any other parent size is clamped down
        // to that cap.
        val available = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maximum
        } else {
            MeasureSpec.getSize(widthMeasureSpec).coerceAtMost(maximum)
        }
        // The coerceAtLeast(1) calls keep every derived width positive when the parent offers zero
        // or less than the padding.
        val width = available.coerceAtLeast(1)
        val contentWidth = (
            width - paddingLeft - paddingRight
            ).coerceAtLeast(1)
        val unspecified = MeasureSpec.makeMeasureSpec(
            0,
            MeasureSpec.UNSPECIFIED
        )
        // A third of the content width, but never below MIN_HIT_DP. At density 1, a content width
        // of 300 gives 100, while 120 gives 40, which is raised to 48.
        val actionMaximum = (contentWidth / 3).coerceAtLeast(ui.dp(PocketUiSpec.MIN_HIT_DP))
        // Assigned only when it differs, so a measure pass with the same width leaves the action's
        // settings untouched.
        if (action.maxWidth != actionMaximum) {
            action.maxWidth = actionMaximum
        }
        action.maxLines = 2
        action.measure(
            MeasureSpec.makeMeasureSpec(
                actionMaximum,
                MeasureSpec.AT_MOST
            ),
            unspecified
        )
        // A visible action takes its measured width plus its 12dp start margin. A GONE action
        // takes nothing.
        val actionMargin = if (action.visibility == VISIBLE) {
            action.measuredWidth + ui.dp(12)
        } else {
            0
        }
        // Icon width plus the gap before the message.
        val glyphSpace = ui.dp(36)
        // What is left for the message. With density 1, a content width of 328, the 36 glyph space
        // and no action, the message may use 292.
        val messageMaximum = (
            contentWidth - glyphSpace - actionMargin
            ).coerceAtLeast(1)
        // Same guard as for the action: maxWidth is only written when the value changes.
        if (message.maxWidth != messageMaximum) {
            message.maxWidth = messageMaximum
        }
        message.measure(
            MeasureSpec.makeMeasureSpec(
                messageMaximum,
                MeasureSpec.AT_MOST
            ),
            unspecified
        )
        // Shrinks the row to fit a short message, but never beyond the available width.
        val naturalWidth = (
            message.measuredWidth +
                glyphSpace +
                actionMargin +
                paddingLeft +
                paddingRight
            ).coerceAtMost(width)
        // Orientation, gravity and the action margins are asserted again on every pass, so values
        // changed elsewhere are reset before LinearLayout measures.
        if (orientation != HORIZONTAL) orientation = HORIZONTAL
        if (gravity != Gravity.CENTER_VERTICAL) gravity = Gravity.CENTER_VERTICAL
        val actionParams = action.layoutParams as LayoutParams
        actionParams.marginStart = ui.dp(12)
        actionParams.topMargin = 0
        // Resolves marginStart to a left or right margin for the current layout direction before
        // super measures.
        actionParams.resolveLayoutDirection(actionParams.layoutDirection)
        // Keeps an exact parent width. Otherwise the natural width is forced as EXACTLY, so the
        // weighted body fills only the space left beside the action.
        val widthSpec = MeasureSpec.makeMeasureSpec(
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) width else naturalWidth,
            MeasureSpec.EXACTLY
        )
        super.onMeasure(widthSpec, heightMeasureSpec)
    }
}
