/*
 * Shows a centered vertical column holding a loading message and, after a failed wait, a retry
 * button with a restore icon. show() records the language and whether retry is allowed, then
 * updates the button and the panel's visibility. refreshTheme() picks the dark or light palette
 * and rebuilds the button only when that palette changes, keeping its focus. The click runs retry
 * only while canRetry holds.
 */
package com.melravia.app

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melravia.app.ui.PocketUiControls
import com.melravia.app.ui.UiPalette

class CartridgeLoadingFeedback(
    context: Context,
    private val message: TextView,
    private val retry: () -> Unit,
) : LinearLayout(context) {
    /**
     * 16 dp in pixels, used for the side padding and the button's top margin.
     */
    private val gap = (16 * resources.displayMetrics.density).toInt()
    private var retryButton: Button? = null
    private var palette: UiPalette? = null
    private var language = UiLanguage.CHINESE
    /**
     * True only while waiting and failed. It gates the retry callback, the button's visibility and
     * enabled state, and touch consumption.
     */
    private var canRetry = false

    init {
        gravity = Gravity.CENTER
        isBaselineAligned = false
        orientation = VERTICAL
        setPadding(gap, 0, gap, 0)
        visibility = GONE
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        refreshTheme()
    }

    fun refreshTheme() {
        val theme = if (GameTransitionPalette.from(context) == GameTransitionPalette.DARK) {
            UiPalette.dark
        } else {
            UiPalette.light
        }
        message.setTextColor(theme.text)
        // The text color is set on every call, but the button is rebuilt only when the palette
        // differs from the last one applied.
        if (palette == theme) return
        // Read before removal so focus can be moved onto the rebuilt button.
        val focusedRetry = retryButton?.hasFocus() == true
        retryButton?.let { removeView(it) }
        palette = theme
        val controls = PocketUiControls(context, theme)
        retryButton = controls
            .actionButton(retryLabel(), primary = true) { if (canRetry) retry() }
            .apply {
                tag = "library.cartridge.retry"
                val icon = requireNotNull(context.getDrawable(R.drawable.settings_restore))
                    .mutate()
                    .apply { setBounds(0, 0, controls.dp(22), controls.dp(22)) }
                setCompoundDrawablesRelative(icon, null, null, null)
                compoundDrawablePadding = controls.dp(8)
                compoundDrawableTintList = textColors
                // A rebuilt button takes the current retry state instead of defaulting to visible.
                visibility = if (canRetry) VISIBLE else GONE
                isEnabled = canRetry
            }
        addView(
            retryButton!!,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = gap
            },
        )
        if (focusedRetry && canRetry) retryButton?.requestFocus()
    }

    fun show(waiting: Boolean, failed: Boolean, language: UiLanguage) {
        this.language = language
        canRetry = waiting && failed
        retryButton?.apply {
            text = retryLabel()
            isEnabled = canRetry
            visibility = if (canRetry) VISIBLE else GONE
        }
        visibility = if (waiting) VISIBLE else GONE
    }

    private fun retryLabel(): String =
        UiResourceText.get(R.string.ui_retry, language)

    /**
     * While retry is available, the panel claims every touch it receives; otherwise the default
     * LinearLayout handling decides.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = canRetry || super.onTouchEvent(event)
}
