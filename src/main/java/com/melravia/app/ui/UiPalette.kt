/*
 * Holds one UI color set as ARGB ints and provides light, dark and glass versions built from
 * NeutralUiTheme.
 */
package com.melravia.app.ui

data class UiPalette(
    val page: Int,
    val surface: Int,
    val text: Int,
    val secondary: Int,
    val primary: Int,
    val onPrimary: Int,
    val disabled: Int,
    val error: Int,
    val glass: Boolean = false,
) {
    /**
     * Reads the red channel of the surface color (bits 16–23); for example, 0xFF202020 gives 0x20
     * = 32, which is below 128, so it counts as dark.
     */
    val isDark: Boolean get() = ((surface ushr 16) and 0xff) < 128

    companion object {
        val light = palette(false)
        val dark = palette(true)

        /**
         * Glass palettes use the same colors as the light or dark palette and change only the
         * glass flag.
         */
        fun forGlass(dark: Boolean): UiPalette = (if (dark) this.dark else light).copy(glass = true)

        /**
         * Primary is set to the text color and onPrimary to the surface color, so primary controls
         * show reversed colors; page and surface are the same.
         */
        private fun palette(dark: Boolean): UiPalette {
            val surface = NeutralUiTheme.surface(dark)
            val text = NeutralUiTheme.text(dark)
            return UiPalette(
                page = surface,
                surface = surface,
                text = text,
                secondary = NeutralUiTheme.secondary(dark),
                primary = text,
                onPrimary = surface,
                disabled = NeutralUiTheme.opacity(text, 128),
                error = NeutralUiTheme.error(dark),
            )
        }
    }
}
