/*
 * Draws text on a Canvas as a StaticLayout that wraps to at most maxLines within maxWidth, ends
 * with an ellipsis when it runs out of room, and reports the lines used, the pixel height and
 * whether text was cut. Both draw functions get their layout from build, then draw it between
 * save/translate/restore so the caller's canvas transform is the same afterwards. The two differ
 * only in how they choose the layout's top-left origin. A new TextPaint and layout are made on
 * every call, and nothing is cached.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.roundToInt

object CanvasTextLayout {
    /**
     * height is layout.height, which excludes font padding because build turns includePad off.
     */
    data class Result(
        val lineCount: Int,
        val height: Float,
        val ellipsized: Boolean,
    )

    fun draw(
        canvas: Canvas,
        text: CharSequence,
        x: Float,
        top: Float,
        maxWidth: Float,
        textSize: Float,
        color: Int,
        typeface: Typeface,
        maxLines: Int = 2,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
        textDirection: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR,
    ): Result {
        val layout = build(text, maxWidth, textSize, color, typeface, maxLines, alignment, textDirection)
        /**
         * StaticLayout draws from (0,0), so the translate places its top-left at (x, top), and
         * restore undoes the translate.
         */
        canvas.save()
        canvas.translate(x, top)
        layout.draw(canvas)
        canvas.restore()
        /**
         * Only the last line is checked, because END truncation with a line limit puts the
         * ellipsis on the final kept line; coerceAtLeast keeps the index from going negative.
         */
        return Result(
            lineCount = layout.lineCount,
            height = layout.height.toFloat(),
            ellipsized = layout.getEllipsisCount((layout.lineCount - 1).coerceAtLeast(0)) > 0,
        )
    }

    fun drawCentered(
        canvas: Canvas,
        text: CharSequence,
        centerX: Float,
        centerY: Float,
        maxWidth: Float,
        textSize: Float,
        color: Int,
        typeface: Typeface,
        maxLines: Int = 2,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
        textDirection: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR,
    ): Result {
        val layout = build(text, maxWidth, textSize, color, typeface, maxLines, alignment, textDirection)
        canvas.save()
        // The box is always maxWidth wide, so centring within it depends on the alignment. For
        // example, centerX 200 and maxWidth 100 give a left edge of 150, and centerY 100 with
        // height 40 gives a top of 80.
        canvas.translate(centerX - maxWidth / 2f, centerY - layout.height / 2f)
        layout.draw(canvas)
        canvas.restore()
        return Result(
            lineCount = layout.lineCount,
            height = layout.height.toFloat(),
            ellipsized = layout.getEllipsisCount((layout.lineCount - 1).coerceAtLeast(0)) > 0,
        )
    }

    private fun build(
        text: CharSequence,
        maxWidth: Float,
        textSize: Float,
        color: Int,
        typeface: Typeface,
        maxLines: Int,
        alignment: Layout.Alignment,
        textDirection: TextDirectionHeuristic,
    ): StaticLayout {
        // The width is rounded to whole pixels with a floor of 1, so 0.4 becomes 0 and then 1. The
        // wrap width and the ellipsis width use the same value.
        val safeWidth = maxWidth.roundToInt().coerceAtLeast(1)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.color = color
            this.textSize = textSize
            this.typeface = typeface
        }
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, safeWidth)
            .setAlignment(alignment)
            .setIncludePad(false)
            .setMaxLines(maxLines.coerceAtLeast(1))
            .setEllipsize(TextUtils.TruncateAt.END)
            .setEllipsizedWidth(safeWidth)
            .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .setTextDirection(textDirection)
            .build()
    }
}
