/*
 * Assembles a vertical root holding a 48dp bar and the caller's result area, which fills the
 * remaining height. The bar holds a hidden back button, then a rounded field with the clear
 * control laid over the editor's end, then any accessories and close control, in the order they
 * are added. keyboard(spec) switches between the two states. A non-null spec shrinks the bar parts
 * to spec.field, shows the back button, hides accessories and close, and sets the area's top gap
 * to spec.gap. Null restores 48dp, the 8dp gap and the normal visibility.
 */
package com.melravia.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.melravia.app.R
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText

/**
 * Builds the search bar with its result area below and adapts both to the
 * keyboard. Callers supply accessory controls, the close control and the
 * back callback.
 */
class SearchPresentation(
    private val ui: PocketUiControls,
    language: UiLanguage,
    private val editor: EditText,
    private val clear: View,
    private val area: View,
    private val back: () -> Unit
) {
    private val root = ui.column(8)
    private val bar = LinearLayout(ui.context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val field = FrameLayout(ui.context).apply {
        background = SettingsPresentation(ui).surface(radius = 16)
    }
    /**
     * Rotated 180 degrees so the chevron points backwards; it stays gone until keyboard receives a
     * spec.
     */
    private val keyboardBack = ui.iconButton(
        R.drawable.save_management_chevron,
        UiResourceText.get(R.string.ui_back, language)
    ) { back() }.apply {
        rotation = 180f
        visibility = View.GONE
    }
    /**
     * Accessories are kept here so keyboard can hide and show them; close stays null until
     * addClose, and keyboard skips it while null.
     */
    private val accessories = mutableListOf<View>()
    private var close: View? = null

    init {
        editor.background = null
        // The 60dp end padding keeps typed text out from under the 48dp clear control overlaid at
        // the field's end.
        editor.setPaddingRelative(ui.dp(16), 0, ui.dp(60), 0)
        field.addView(editor, FrameLayout.LayoutParams(-1, ui.dp(48)))
        clear.background = null
        field.addView(
            clear,
            FrameLayout.LayoutParams(
                ui.dp(48),
                ui.dp(48),
                Gravity.END or Gravity.CENTER_VERTICAL
            )
        )
        bar.addView(
            keyboardBack,
            LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)).apply { marginEnd = ui.dp(8) }
        )
        bar.addView(field, LinearLayout.LayoutParams(0, ui.dp(48), 1f))
        root.addView(bar, LinearLayout.LayoutParams(-1, ui.dp(48)))
        // Zero height with weight 1 gives the area all the height left under the bar; keyboard
        // casts these params to LinearLayout.LayoutParams.
        root.addView(area, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ui.dp(8) })
    }

    fun getRoot(): LinearLayout = root
    fun getEditor(): EditText = editor
    fun getClear(): View = clear
    fun getArea(): View = area

    fun addAccessory(view: View, width: Int) {
        accessories += view
        bar.addView(view, LinearLayout.LayoutParams(width, ui.dp(48)).apply { marginStart = ui.dp(8) })
    }

    /**
     * The view is detached from any earlier parent first, because addView throws on a child that
     * still has one.
     */
    fun addClose(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        close = view
        bar.addView(view, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)).apply { marginStart = ui.dp(8) })
    }

    /**
     * With a spec whose field is 40, all five views get ui.dp(40). Only params that differ are
     * written back, so repeating the same spec requests no new layout.
     */
    fun keyboard(spec: SearchKeyboardSpec?) {
        val height = ui.dp(spec?.field ?: 48)
        listOf<View>(bar, field, editor, clear, keyboardBack).forEach { view ->
            val params = view.layoutParams
            if (params != null && params.height != height) {
                params.height = height
                view.layoutParams = params
            }
        }
        keyboardBack.visibility = if (spec == null) View.GONE else View.VISIBLE
        close?.visibility = if (spec == null) View.VISIBLE else View.GONE
        accessories.forEach { it.visibility = if (spec == null) View.VISIBLE else View.GONE }
        val areaParams = area.layoutParams as LinearLayout.LayoutParams
        val top = ui.dp(spec?.gap ?: 8)
        if (areaParams.topMargin != top) {
            areaParams.topMargin = top
            area.layoutParams = areaParams
        }
    }
}
