/*
 * Provides light and dark overlay themes, each built once from NeutralUiTheme colors with both
 * alphas fixed at 224, plus the pressed surface color for either mode.
 */
package com.melravia.app.ui

internal object GlassContrastPolicy {
    data class Theme(val base: Int, val topAlpha: Int, val bottomAlpha: Int, val text: Int, val secondary: Int, val error: Int, val quietSurface: Int)

    val light = create(false)
    val dark = create(true)
    private fun create(dark: Boolean) = Theme(NeutralUiTheme.overlaySurface(dark), 224, 224, NeutralUiTheme.text(dark), NeutralUiTheme.secondary(dark), NeutralUiTheme.error(dark), NeutralUiTheme.surface(dark))

    fun theme(dark: Boolean) = if (dark) this.dark else light
    fun pressedSurface(dark: Boolean) = NeutralUiTheme.pressed(dark)
}
