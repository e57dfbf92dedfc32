/*
 * Shows a modal progress dialog with a spinner header, a detail line and a horizontal bar that
 * starts indeterminate. Callers build it, call show(), report status through update() and close it
 * with dismiss(). An optional action button runs its callback and then dismisses the dialog. The
 * card is the theme's overlay surface blended over a fixed dark base, drawn on a transparent
 * window so its rounded corners show.
 */
package com.melravia.app.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

class BackupProgressDialog(
    activity: Activity,
    ui: PocketUiControls,
    title: String,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    private val dialog = Dialog(activity)
    private val detail = ui.text("", UiTextRole.BODY)
    private val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        indeterminateTintList = android.content.res.ColorStateList.valueOf(ui.colors.text)
        progressTintList = android.content.res.ColorStateList.valueOf(ui.colors.text)
        progressBackgroundTintList = android.content.res.ColorStateList.valueOf(NeutralUiTheme.opacity(ui.colors.text, 128))
    }

    init {
        val root = ui.column().apply {
            setPadding(ui.dp(24), ui.dp(24), ui.dp(24), ui.dp(24))
            val surface = NeutralUiTheme.overlaySurface(ui.colors.isDark)
            // Mixes one channel of the surface colour, at the given weight, over a fixed dark base.
            fun blend(color: Int, weight: Int, channel: (Int) -> Int): Int =
                (channel(color) * weight + channel(0xFF273239.toInt()) * (255 - weight)) / 255
            // A weight of 224 keeps 224/255, about 88%, of each surface channel, and the rest
            // comes from the dark base.
            background = GradientDrawable().apply {
                setColor(
                    Color.rgb(
                        blend(surface, 224, Color::red),
                        blend(surface, 224, Color::green),
                        blend(surface, 224, Color::blue),
                    )
                )
                cornerRadius = ui.dp(24).toFloat()
            }
        }
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ProgressBar(activity).apply {
                indeterminateTintList = android.content.res.ColorStateList.valueOf(ui.colors.text)
            }, LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)))
            addView(ui.text(title, UiTextRole.LABEL), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(14) })
        }
        ui.add(root, header, 0)
        ui.add(root, detail, 20)
        ui.add(root, bar, 12)
        if (action != null) {
            // The callback runs before dismiss(), so it executes while the dialog is still on
            // screen.
            root.addView(ui.actionButton(action, false) { onAction?.invoke(); dismiss() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(24) })
        }
        dialog.setContentView(root)
        // Back presses and outside taps leave it open, so only dismiss() closes it.
        dialog.setCancelable(false)
        // A transparent window background means only the rounded GradientDrawable is visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun show() {
        dialog.show()
        val metrics = dialog.context.resources.displayMetrics
        // Width is 88% of the screen, capped at 560 dp. A 1080 px screen at density 2.625 gives
        // min(950, 1470) = 950 px.
        dialog.window?.setLayout(
            (metrics.widthPixels * 0.88).toInt().coerceAtMost((560 * metrics.density).toInt()),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    fun update(text: String, percent: Int? = null) {
        // A percent adds a " · N%" suffix and makes the bar determinate at that value, e.g.
        // update("Uploading", 40) shows "Uploading · 40%". A null percent makes the bar
        // indeterminate again and leaves its last progress value in place.
        detail.text = if (percent == null) text else "$text · $percent%"
        bar.isIndeterminate = percent == null
        percent?.let { bar.progress = it }
    }

    fun dismiss() = dialog.dismiss()
}
