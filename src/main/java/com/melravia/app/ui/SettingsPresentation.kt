/*
 * Builds state-aware rounded backgrounds and styles buttons and titles with the colors and dp
 * conversion from the shared PocketUiControls. surface assembles the per-state shapes into one
 * background, and compact, icon and withIcon put that background on the view they are given, then
 * return the same view for chaining. Colors are read from ui.colors when each shape is built, so a
 * background keeps the colors that were current when it was created.
 */
package com.melravia.app.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView

internal class SettingsPresentation(
    private val ui: PocketUiControls,
) {
    private val dark get() = ui.colors.isDark
    val quietSurface get() = ui.colors.surface

    fun surface(
        primary: Boolean = false,
        radius: Int = 12,
        insetY: Int = 0,
        insetX: Int = 0,
    ): Drawable {
        // StateListDrawable uses the first state set that matches, in the order added, so disabled
        // wins over focused and focused wins over pressed; the empty set acts as the fallback and
        // must be added last.
        val states = StateListDrawable()
        // The negated attribute matches only when the view is not enabled.
        states.addState(
            intArrayOf(-android.R.attr.state_enabled),
            shape(radius, primary, disabled = true),
        )
        states.addState(
            intArrayOf(android.R.attr.state_focused),
            shape(radius, primary, focused = true),
        )
        states.addState(
            intArrayOf(android.R.attr.state_pressed),
            shape(radius, primary, pressed = true),
        )
        states.addState(intArrayOf(), shape(radius, primary))
        // Insets are symmetric, so insetY = 6 adds ui.dp(6) both above and below the shape.
        return InsetDrawable(
            states,
            ui.dp(insetX),
            ui.dp(insetY),
            ui.dp(insetX),
            ui.dp(insetY),
        )
    }

    private fun shape(
        radius: Int,
        primary: Boolean,
        focused: Boolean = false,
        pressed: Boolean = false,
        disabled: Boolean = false,
    ) = GradientDrawable().apply {
        cornerRadius = ui.dp(radius).toFloat()
        setColor(
            when {
                // Only the plain state uses the primary fill: a pressed primary button gets the
                // neutral pressed color, and a focused or disabled one falls back to quietSurface.
                primary && !focused && !disabled && !pressed -> ui.colors.primary
                pressed -> NeutralUiTheme.pressed(dark)
                else -> quietSurface
            },
        )
        // The focus ring is a 3dp stroke in the text color, which marks focus even when the fill
        // is the quiet surface.
        if (focused) setStroke(ui.dp(3), ui.colors.text)
    }

    fun compact(
        button: Button,
        primary: Boolean = false,
        insetY: Int = 6,
    ): Button {
        button.background = surface(primary, insetY = insetY)
        // A minimum height of 48dp keeps the button at least that tall, whatever its text size.
        button.minimumHeight = ui.dp(48)
        button.setPadding(ui.dp(14), 0, ui.dp(14), 0)
        return button
    }

    fun icon(button: View): View {
        button.background = surface(radius = 18, insetY = 6, insetX = 6)
        return button
    }

    fun withIcon(button: Button, resource: Int): Button {
        // mutate() gives this button its own drawable state so the tint does not spread to other
        // users of the resource; !! throws if the resource cannot be loaded.
        val icon = ui.context.getDrawable(resource)!!.mutate()
        icon.setTintList(button.textColors)
        // Bounds must be set here because setCompoundDrawablesRelative keeps the bounds the
        // drawable already has.
        icon.setBounds(0, 0, ui.dp(22), ui.dp(22))
        button.setCompoundDrawablesRelative(icon, null, null, null)
        button.compoundDrawablePadding = ui.dp(8)
        // Centers the icon and label together by padding both sides equally.
        button.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val content = button.paint.measureText(button.text.toString()).toInt() +
                ui.dp(30)
            // content is the text width plus 30dp, which is the 22dp icon and 8dp gap; for
            // example, with a density of 1, a 300px view and 100px of text give (300 - 130) / 2 =
            // 85px on each side, and narrow views fall back to 8dp.
            val padding = ((view.width - content) / 2)
                .coerceAtLeast(ui.dp(8))
            // Changing padding triggers another layout, so the check stops the listener from
            // re-laying out when nothing has changed.
            if (button.paddingLeft != padding || button.paddingRight != padding) {
                button.setPadding(padding, 0, padding, 0)
            }
        }
        return button
    }

    /**
     * Turning off font padding removes the extra space above and below the glyphs.
     */
    fun title(text: TextView) =
        text.apply { includeFontPadding = false }
}
