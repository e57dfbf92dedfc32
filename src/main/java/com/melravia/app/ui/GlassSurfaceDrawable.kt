/*
 * Makes a rounded overlay background in the theme's base color: alpha 224 when blurred, opaque
 * otherwise, with a 1 dp half-transparent border.
 */
package com.melravia.app.ui

import android.graphics.drawable.GradientDrawable

internal fun glassSurface(ui: PocketUiControls, blurred: Boolean, radius: Int = 28): GradientDrawable {
    val theme = GlassContrastPolicy.theme(ui.colors.isDark)
    return GradientDrawable().apply {
        setColor(NeutralUiTheme.opacity(theme.base, if (blurred) 224 else 255))
        cornerRadius = ui.dp(radius).toFloat()
        setStroke(ui.dp(1), NeutralUiTheme.opacity(theme.base, 128))
    }
}
