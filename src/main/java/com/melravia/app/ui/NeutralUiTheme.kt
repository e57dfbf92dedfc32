/*
 * Fixed ARGB palette with light and dark variants, plus alpha levels applied through opacity to
 * build translucent surfaces and the scrim.
 */
package com.melravia.app.ui

object NeutralUiTheme {
    const val INK = 0xFF273239.toInt()
    const val CHARCOAL = 0xFF293237.toInt()
    const val SLATE = 0xFF47545F.toInt()
    const val WHITE = 0xFFFAFCFD.toInt()

    /**
     * Alpha byte values, from fully opaque down to half.
     */
    const val SOLID = 0xFF
    const val GLASS = 0xE0
    const val FUNCTIONAL = 0x80

    fun surface(dark: Boolean): Int = if (dark) SLATE else WHITE

    fun overlaySurface(dark: Boolean): Int = if (dark) CHARCOAL else WHITE

    fun text(dark: Boolean): Int = if (dark) WHITE else INK

    fun error(dark: Boolean): Int = if (dark) 0xFFFFE3E6.toInt() else 0xFF751521.toInt()

    fun secondary(dark: Boolean): Int =
        if (dark) 0xFFE5EBEF.toInt() else 0xFF303E46.toInt()

    fun pressed(dark: Boolean): Int = opacity(surface(dark), GLASS)

    val scrim: Int
        get() = opacity(INK, FUNCTIONAL)

    /**
     * Keeps the RGB bits and replaces the top byte; for example, opacity(INK, FUNCTIONAL) gives
     * 0x80273239.
     */
    fun opacity(color: Int, alpha: Int): Int =
        (color and 0x00FFFFFF) or (alpha shl 24)
}
