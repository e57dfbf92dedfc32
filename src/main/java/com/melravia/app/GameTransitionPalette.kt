/*
 * Two fixed colour sets, light and dark, for the game transition. from reads the saved UI theme
 * and the system night-mode bit, and resolve picks one of the two.
 */
package com.melravia.app

import android.content.Context
import android.content.res.Configuration

internal data class GameTransitionPalette(
    val background: Int,
    val text: Int,
    val lipTop: Int,
    val lipBottom: Int,
    val cavity: Int,
    val shadow: Int,
    val signal: Int,
) {
    companion object {
        val LIGHT = GameTransitionPalette(
            background = 0xFFECEEEF.toInt(),
            text = 0xFF394044.toInt(),
            lipTop = 0xFFD7DCDF.toInt(),
            lipBottom = 0xFFBEC6CA.toInt(),
            cavity = 0xFF293238.toInt(),
            shadow = 0x30273035,
            signal = 0xFFA47A36.toInt(),
        )
        val DARK = GameTransitionPalette(
            background = 0xFF101518.toInt(),
            text = 0xFFE7EDF0.toInt(),
            lipTop = 0xFF2D353A.toInt(),
            lipBottom = 0xFF192024.toInt(),
            cavity = 0xFF05080B.toInt(),
            shadow = 0x80000000.toInt(),
            signal = 0xFFDDB36A.toInt(),
        )

        /**
         * Because && binds tighter than ||, DARK wins for an explicit DARK theme or for SYSTEM
         * while the system is dark. Every other case gets LIGHT.
         */
        fun resolve(theme: UiTheme, systemDark: Boolean): GameTransitionPalette =
            if (theme == UiTheme.DARK || theme == UiTheme.SYSTEM && systemDark) DARK else LIGHT

        /**
         * Masks uiMode down to its night bits, so other uiMode flags do not affect the result.
         */
        fun from(context: Context): GameTransitionPalette = resolve(
            AppSettingsStore(context).load().uiTheme,
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
        )
    }
}
