/*
 * A cancel button for a game transition. It is a TextView styled from the current palette, and
 * each click runs the cancel callback with back feedback until finishWaiting is called. When
 * followInsertionLayout is set, a pre-draw listener moves it vertically. The listener is added on
 * attach and removed on detach. finishWaiting disables clicks and fades the button out, and only
 * the first call has any effect.
 */
package com.melravia.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import kotlin.math.min

internal class GameTransitionLoadingView(
    context: Context,
    private val followInsertionLayout: Boolean = false,
    cancel: () -> Unit,
) : TextView(context) {

    /**
     * Once true, clicks are ignored and later finishWaiting calls return at once.
     */
    private var ready = false

    // Places the view at the insertion layout's cancel position, scaled from a 1280x720 reference.
    private val positionBeforeDraw = ViewTreeObserver.OnPreDrawListener {
        val decorView = parent as? View
        if (followInsertionLayout && decorView != null) {
            // Fits the 1280x720 frame inside the parent. For example, a 2560x1080 parent gives
            // min(2.0, 1.5) = 1.5, so a cancelY of 400 lands 60 px below centre, and the half
            // height and top are subtracted to centre the view there.
            val scale = min(decorView.width / 1280f, decorView.height / 720f)
            translationY =
                decorView.height / 2f +
                (GameTransitionHandoff.insertionLayout.cancelY - 360f) * scale -
                height / 2f - top
        }
        // Returning true lets the frame draw with the new translation.
        true
    }

    init {
        text = UiStrings.get(context, R.string.common_cancel)
        textSize = 14f
        typeface = context.resources.getFont(R.font.alibaba_puhuiti_3_55_regular)
        val palette = GameTransitionPalette.from(context)
        setTextColor(palette.text)
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        minWidth = (72 * density).toInt()
        minHeight = (48 * density).toInt()
        val horizontalPadding = (16 * density).toInt()
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        // The ripple and fill reuse the text RGB at low alpha. The fill is inset 8dp top and
        // bottom, so inside a 48dp minimum height the visible pill is 32dp.
        background = RippleDrawable(
            ColorStateList.valueOf((palette.text and 0x00ffffff) or 0x24000000),
            InsetDrawable(
                GradientDrawable().apply {
                    cornerRadius = 14 * density
                    setColor((palette.text and 0x00ffffff) or 0x10000000)
                },
                0,
                (8 * density).toInt(),
                0,
                (8 * density).toInt(),
            ),
            null,
        )
        UiFeedback.configure(this)
        setOnClickListener {
            if (!ready) {
                UiFeedback.perform(this, UiFeedbackEvent.BACK) { cancel() }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(positionBeforeDraw)
    }

    fun finishWaiting() {
        if (ready) return
        ready = true
        isClickable = false
        animate().cancel()
        // A view that is not visible is only marked ready. The fade's end action hides the view
        // and leaves alpha at 0.
        if (visibility == VISIBLE) {
            animate()
                .alpha(0f)
                .setDuration(160)
                .withEndAction { visibility = INVISIBLE }
                .start()
        }
    }

    override fun onDetachedFromWindow() {
        // The observer may no longer be alive at detach, and it is only touched when it is.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(positionBeforeDraw)
        }
        animate().cancel()
        super.onDetachedFromWindow()
    }
}
