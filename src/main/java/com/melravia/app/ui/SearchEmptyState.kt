/*
 * Builds the empty-results view for a search screen in two forms that share one FrameLayout root.
 * One is a centered column with an icon, a message and a clear button. The other is a single row
 * with the same message and button. update writes the text and the clear-button visibility into
 * both forms, so whichever form is showing stays current. keyboard picks the form depending on
 * whether a keyboard spec is present, and both clear buttons call the same clear callback.
 */
package com.melravia.app.ui

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.melravia.app.R
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText

internal class SearchEmptyState(
    private val ui: PocketUiControls,
    private val language: UiLanguage,
    clear: () -> Unit
) {
    val root = FrameLayout(ui.context)
    private val normal = ui.column(8).apply { gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL }
    /**
     * Public so callers can reach the centered message; the compact row keeps its own copy.
     */
    val message = ui.text("", UiTextRole.LABEL).apply { gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL; maxLines = 2 }
    private val action = SettingsPresentation(ui).compact(ui.button(UiResourceText.get(
        R.string.ui_clear_search, language
    )) { clear() })
    private val compact = LinearLayout(ui.context).apply { gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE }
    private val compactMessage = ui.text("", UiTextRole.LABEL).apply { gravity = Gravity.CENTER_VERTICAL; maxLines = 2 }
    private val compactAction = SettingsPresentation(ui).compact(ui.button(UiResourceText.get(R.string.ui_clear_search, language)) { clear() })

    init {
        // Decorative icon, hidden from accessibility services so only the message is announced.
        normal.addView(ImageView(ui.context).apply {
            setImageResource(R.drawable.icon_search_outline)
            imageTintList = ColorStateList.valueOf(ui.colors.secondary)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
        ui.add(normal, message, 8)
        normal.addView(action, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48)).apply {
            topMargin = ui.dp(12)
            gravity = Gravity.CENTER_HORIZONTAL
        })
        root.addView(normal, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Zero width with weight 1 lets the message take whatever space the button leaves.
        compact.addView(compactMessage, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        compact.addView(compactAction, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48)).apply {
            marginStart = ui.dp(12)
        })
        root.addView(compact, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A polite live region lets accessibility services announce message changes without
        // interrupting.
        root.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    fun update(key: Int, canClear: Boolean) {
        val text = UiResourceText.get(key, language)
        message.text = text
        compactMessage.text = text
        action.visibility = if (canClear) View.VISIBLE else View.GONE
        // Copied from action so the two buttons never disagree.
        compactAction.visibility = action.visibility
    }

    // A non-null spec means the keyboard is open: show the single-row compact layout.
    fun keyboard(spec: SearchKeyboardSpec?) {
        normal.visibility = if (spec == null) View.VISIBLE else View.GONE
        compact.visibility = if (spec == null) View.GONE else View.VISIBLE
        // Button height follows spec.field in dp, falling back to 48dp when there is no spec.
        compactAction.layoutParams = compactAction.layoutParams.apply { height = ui.dp(spec?.field ?: 48) }
    }
}
