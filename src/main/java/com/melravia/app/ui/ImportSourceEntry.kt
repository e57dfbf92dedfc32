/*
 * Builds a horizontal row for an import source: an optional 48 dp icon, a wrapping title, an
 * optional muted detail line and, only when an action is given, a chevron with focus, click
 * handling and state backgrounds. The icon and the chevron are hidden from accessibility, so
 * screen readers read the row by its text alone. stateBackground makes each background: outlined
 * when focused, filled with the quiet surface when pressed, transparent otherwise.
 */
package com.melravia.app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.melravia.app.R
import com.melravia.app.UiFeedback

internal fun PocketUiControls.importSourceEntry(
    title: CharSequence,
    detail: String,
    icon: Int?,
    action: (() -> Unit)?
): View {
    val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(64)
    }
    val presentation = SettingsPresentation(this)
    icon?.let {
        val iconView = ImageView(row.context).apply {
            setImageResource(it)
            imageTintList = ColorStateList.valueOf(colors.text)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = presentation.surface(radius = 16)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        row.addView(iconView, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
    }
    val content = column(4).also {
        add(it, text(title.toString(), UiTextRole.LABEL).apply {
            // The view is created from the string and then given the original CharSequence, so any
            // spans in the title are kept. The next lines turn off single-line mode and
            // ellipsizing so long titles wrap.
            text = title
            isSingleLine = false
            setHorizontallyScrolling(false)
            ellipsize = null
        })
        // A blank detail adds no view at all, so the row holds only the title.
        if (detail.isNotBlank()) add(it, text(detail, UiTextRole.CAPTION).apply { setTextColor(colors.secondary) })
    }
    // Zero width with weight 1 lets the text take the space left between the icon and the chevron.
    row.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    if (action != null) {
        row.isFocusable = true
        row.isScreenReaderFocusable = true
        row.addView(
            ImageView(row.context).apply {
                setImageResource(R.drawable.save_management_chevron)
                imageTintList = ColorStateList.valueOf(colors.text)
                setPadding(dp(12), dp(12), dp(12), dp(12))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(8) }
        )
        // StateListDrawable uses the first state that matches, so focused wins over pressed. The
        // empty state set is the fallback and must stay last.
        row.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), row.stateBackground(presentation, this@importSourceEntry, stroked = true))
            addState(intArrayOf(android.R.attr.state_pressed), row.stateBackground(presentation, this@importSourceEntry, filled = true))
            addState(intArrayOf(), row.stateBackground(presentation, this@importSourceEntry))
        }
        UiFeedback.configure(row)
        row.setOnClickListener { UiFeedback.perform(it) { action() } }
    }
    return row
}

private fun View.stateBackground(presentation: SettingsPresentation, controls: PocketUiControls, stroked: Boolean = false, filled: Boolean = false): GradientDrawable =
    GradientDrawable().apply {
        setColor(if (filled) presentation.quietSurface else Color.TRANSPARENT)
        cornerRadius = controls.dp(16).toFloat()
        // Only the focused state gets a 2 dp outline, drawn in the text color.
        if (stroked) setStroke(controls.dp(2), controls.colors.text)
    }
