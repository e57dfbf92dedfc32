/*
 * Collects a title, a message, up to three actions and an optional item list through chained
 * setters, then builds a custom Dialog from PocketUiControls views instead of a platform alert
 * layout. Every label passes through localized, which reads the language from AppSettingsStore
 * when it is called, so the setters store text that is already translated. buildDialog picks a
 * dark or light palette from the saved theme and lays out a scrolling body above a row of action
 * buttons. The window width is the screen width capped at 560 dp. Item and action taps call their
 * listener with the dialog and an index or button constant, then dismiss the dialog.
 */
package com.melravia.app

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import com.melravia.app.ui.NeutralUiTheme
import com.melravia.app.ui.PocketUiControls
import com.melravia.app.ui.UiPalette
import com.melravia.app.ui.UiTextRole

/** Builds a themed modal dialog with an optional message, item list and negative, neutral and positive actions. */
internal class PocketModalDialogBuilder(
    private val context: Context,
) {
    private var title: CharSequence = ""
    private var message: CharSequence = ""
    private var cancelable = true
    private var positive: Action? = null
    private var negative: Action? = null
    private var neutral: Action? = null
    /**
     * Null means no item list is drawn; setItems fills this field and itemListener together.
     */
    private var items: Array<CharSequence>? = null
    private var itemListener: ((DialogInterface, Int) -> Unit)? = null

    /**
     * Reads the saved language on every call, so a builder that is reused after a language change
     * translates later labels differently. The one literal checked here is mapped to the ui_close
     * string resource, and any other text goes through localizeUiText.
     */
    private fun localized(value: CharSequence): String {
        val language = AppSettingsStore(context).load().language
        return if (value.toString() == "关闭") {
            UiResourceText.get(R.string.ui_close, language)
        } else {
            localizeUiText(value.toString(), language)
        }
    }

    fun setTitle(value: CharSequence): PocketModalDialogBuilder = apply { title = localized(value) }
    fun setMessage(value: CharSequence): PocketModalDialogBuilder = apply { message = localized(value) }
    fun setCancelable(value: Boolean): PocketModalDialogBuilder = apply { cancelable = value }
    /**
     * Each setter replaces the earlier action of the same kind, so there is at most one negative,
     * one neutral and one positive button. A null listener still produces a button that only
     * dismisses the dialog.
     */
    fun setNegativeButton(label: CharSequence, listener: ((DialogInterface, Int) -> Unit)?):
        PocketModalDialogBuilder = apply { negative = Action(localized(label), DialogInterface.BUTTON_NEGATIVE, listener) }

    fun setNeutralButton(label: CharSequence, listener: ((DialogInterface, Int) -> Unit)?):
        PocketModalDialogBuilder = apply { neutral = Action(localized(label), DialogInterface.BUTTON_NEUTRAL, listener) }

    fun setPositiveButton(label: CharSequence, listener: ((DialogInterface, Int) -> Unit)?):
        PocketModalDialogBuilder = apply { positive = Action(localized(label), DialogInterface.BUTTON_POSITIVE, listener) }

    fun setItems(values: Array<CharSequence>, listener: (DialogInterface, Int) -> Unit):
        PocketModalDialogBuilder = apply {
            // Items are translated up front, and their array position is the index passed to the
            // listener.
            items = values.map(::localized).toTypedArray()
            itemListener = listener
        }

    /**
     * create and show each build a new Dialog from the current fields, so setters called
     * afterwards do not affect a dialog that was already built.
     */
    fun create(): Dialog = buildDialog()

    fun show(): Dialog {
        val dialog = buildDialog()
        dialog.show()
        return dialog
    }

    private fun buildDialog(): Dialog {
        // Converts a dp value to pixels, never below one pixel.
        fun Float.scaled(value: Float): Int = (value * this).toInt().coerceAtLeast(1)

        // Produces a filled rounded rectangle, with an optional stroke one scaled pixel wide.
        // Example at density 2: radius 28 gives a corner radius of 56 px.
        fun background(density: Float, color: Int, stroke: Int? = null, radius: Float = 14f): GradientDrawable =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = density.scaled(radius).toFloat()
                setColor(color)
                if (stroke != null) setStroke(density.scaled(1f), stroke)
            }

        // Dismissal clears the backdrop blur before the window closes. Key and generic motion
        // events go to ControllerPageInput first, and the dialog handles an event itself only when
        // ControllerPageInput returns false.
        val dialog = object : Dialog(context) {
            override fun dismiss() {
                window?.let(PocketModalComponents::clearWindowBackdropBlur)
                super.dismiss()
            }

            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                ControllerPageInput.key(event) || super.dispatchKeyEvent(event)

            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
                ControllerPageInput.motion(event) || super.dispatchGenericMotionEvent(event)
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(cancelable)
        // Touch outside follows the cancelable flag, so a non-cancelable dialog closes only
        // through its buttons or items.
        dialog.setCanceledOnTouchOutside(cancelable)

        val metrics = context.resources.displayMetrics
        val dp = metrics.density
        val fontScale = context.resources.configuration.fontScale
        val settings = AppSettingsStore(context).load()
        // SYSTEM follows the night-mode bits of the current configuration, so UI_MODE_NIGHT_YES
        // selects the dark palette.
        val dark = when (settings.uiTheme) {
            UiTheme.DARK -> true
            UiTheme.LIGHT -> false
            UiTheme.SYSTEM ->
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
        }
        val palette = if (dark) UiPalette.dark else UiPalette.light
        val surface = NeutralUiTheme.overlaySurface(dark)
        val secondary = palette.secondary
        val controls = PocketUiControls(context, palette)
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "confirm.panel"
            addView(controls.text("", UiTextRole.TITLE).apply { text = title },
                LinearLayout.LayoutParams(-1, -2))
            // A blank or whitespace-only message adds neither a view nor the 16 dp gap.
            if (message.isNotBlank()) {
                addView(controls.text("").apply {
                    text = message
                    setTextColor(secondary)
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp.scaled(16f) })
            }
            items?.let { labels ->
                val options = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                labels.forEachIndexed { index, label ->
                    options.addView(controls.actionButton("") {
                        // The listener runs before dismiss, so it can still use the dialog.
                        itemListener?.invoke(dialog, index)
                        dialog.dismiss()
                    }.apply {
                        text = label
                        tag = "confirm.item.$index"
                        gravity = Gravity.CENTER_VERTICAL
                        isClickable = true
                        isFocusable = true
                    }, LinearLayout.LayoutParams(-1, -2).apply {
                        if (index > 0) topMargin = dp.scaled(8f)
                    })
                }
                addView(options, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dp.scaled(16f)
                })
            }
        }
        // This list fixes the button order as negative, neutral, then positive, and skips any that
        // are unset.
        val actions = listOfNotNull(negative, neutral, positive)
        // The row width is the window width minus the shell's 24 dp padding on each side. Example
        // at density 2 on a 1080 px screen: min(1080 - 96, 1120) = 984, and 984 - 96 = 888 px.
        val widthLimit = minOf(metrics.widthPixels - dp.scaled(48f), dp.scaled(560f)) -
            dp.scaled(48f)
        val maximumRowWidth = widthLimit.coerceAtLeast(1)
        val labelPaint = controls.text("", UiTextRole.LABEL).paint
        // Every button gets the same width: the widest label plus 32 dp, at least 160 dp and never
        // wider than the row. With no actions, maxOfOrNull returns null, so the width falls back
        // to 160 dp.
        val preferredButtonWidth = maxOf(
            dp.scaled(160f),
            actions.maxOfOrNull { action -> labelPaint.measureText(action.label.toString()).toInt() + dp.scaled(32f) } ?: 0,
        ).coerceAtMost(maximumRowWidth)
        val horizontalWidth = preferredButtonWidth * actions.size + dp.scaled(16f) * (actions.size - 1)
        // Buttons are stacked when they cannot fit side by side or when the font scale is above
        // 1.3. Example at density 2: three 320 px buttons need 3 × 320 + 2 × 32 = 1024 px, which
        // is more than 888, so the row turns vertical.
        val vertical = horizontalWidth > maximumRowWidth || fontScale > 1.3f
        val varianceRow = LinearLayout(context).apply {
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        actions.forEachIndexed { index, action ->
            val button = controls.actionButton("", action.which == DialogInterface.BUTTON_POSITIVE) {
                action.listener?.invoke(dialog, action.which)
                dialog.dismiss()
            }.apply {
                text = action.label
                tag = "confirm.action.${action.which}"
                gravity = Gravity.CENTER
                minHeight = dp.scaled(48f)
                isClickable = true
                isFocusable = true
            }
            // In the vertical layout each button is right-aligned with 8 dp between buttons; in
            // the horizontal layout every button after the first gets a 16 dp start margin.
            val params = if (vertical) LinearLayout.LayoutParams(preferredButtonWidth, -2).apply {
                gravity = Gravity.END
                if (index > 0) topMargin = dp.scaled(8f)
            } else LinearLayout.LayoutParams(preferredButtonWidth, -2).apply {
                if (index > 0) marginStart = dp.scaled(16f)
            }
            varianceRow.addView(button, params)
        }
        val bodyScroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(body, FrameLayout.LayoutParams(-1, -2))
        }
        val shell = object : LinearLayout(context) {
            // Measures the action row first at the full inner width, then gives the scroll view
            // whatever height is left, so a long body scrolls while the buttons stay on screen.
            // The height is capped at 90% of the display height. Setting bodyScroll's layout
            // height to its measured value makes super.onMeasure give it exactly the computed
            // space.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val availableWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
                    .coerceAtLeast(1)
                val availableHeight = minOf(MeasureSpec.getSize(heightMeasureSpec),
                    (metrics.heightPixels * 0.9f).toInt())
                varianceRow.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                // The added 16 dp covers the top margin the action row gets when it is added to
                // the shell.
                val actionHeight = if (actions.isEmpty()) 0 else varianceRow.measuredHeight + dp.scaled(16f)
                val bodyHeightLimit = (availableHeight - paddingTop - paddingBottom - actionHeight).coerceAtLeast(1)
                // Resetting to wrap content before measuring stops a height that was fixed on an
                // earlier pass from limiting this one.
                bodyScroll.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                bodyScroll.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bodyHeightLimit, MeasureSpec.AT_MOST))
                bodyScroll.layoutParams.height = bodyScroll.measuredHeight
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST))
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            tag = "confirm.shell"
            setPadding(dp.scaled(24f), dp.scaled(24f), dp.scaled(24f), dp.scaled(24f))
            background = background(dp, surface, radius = 28f)
            // Clipping to the rounded background keeps scrolled content inside the corners.
            clipToOutline = true
            addView(bodyScroll, LinearLayout.LayoutParams(-1, -2))
            if (actions.isNotEmpty()) {
                addView(varianceRow, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dp.scaled(16f)
                })
            }
        }
        dialog.setContentView(shell)
        // The transparent window background lets the shell's rounded drawable show through. The
        // window runs fullscreen with hidden navigation, extends under short-edge cutouts and dims
        // what lies behind it.
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
            }
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )

            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.5019608f)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later a backdrop blur is configured, and the dim amount is set
                // again when cross-window blur is enabled.
                PocketModalComponents.configureWindowBackdropBlur(window, dp)
                val windowManager = window.context.getSystemService(WindowManager::class.java)
                if (PocketModalComponents.isCrossWindowBlurEnabled(windowManager)) {
                    window.setDimAmount(0.5019608f)
                }
            }
            // Uses the same width formula as widthLimit before the padding is subtracted, so the
            // measured button row matches the real window.
            window.setLayout(
                minOf(metrics.widthPixels - dp.scaled(48f), dp.scaled(560f)).coerceAtLeast(1),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            window.setGravity(Gravity.CENTER)
            window.setWindowAnimations(R.style.PocketCenteredDialogMotion)
        }
        dialog.setOnShowListener {
            // Without touch mode, for example when a controller or keyboard is in use, focus
            // starts on the negative button. Child indexes match the actions list because buttons
            // were added in that order. With no negative action, nothing is focused here.
            if (!shell.isInTouchMode) {
                val target = actions.indexOfFirst {
                    it.which == DialogInterface.BUTTON_NEGATIVE
                }.takeIf { it >= 0 }
                target?.let(varianceRow::getChildAt)?.requestFocus()
            }
        }
        return dialog
    }

    /**
     * which holds the DialogInterface button constant that is passed back to the listener and used
     * in the view tag.
     */
    private data class Action(
        val label: CharSequence,
        val which: Int,
        val listener: ((DialogInterface, Int) -> Unit)?,
    )
}
