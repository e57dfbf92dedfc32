/*
 * Gives each text role a size in sp, a line height in sp, and whether it uses medium weight.
 */
package com.melravia.app.ui

enum class UiTextRole(
    val sp: Float,
    val lineSp: Float,
    val medium: Boolean,
) {
    DISPLAY(32f, 40f, true),
    TITLE(28f, 36f, true),
    SECTION(22f, 30f, true),
    BODY(18f, 28f, false),
    LABEL(18f, 24f, true),
    CAPTION(16f, 24f, false),
}
