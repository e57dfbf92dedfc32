/*
 * Eight fixed color sets. In every set, center, paper and edge are progressively darker light
 * tints, and ink is much darker.
 */
package com.melravia.app

object MimiPrintPalette {
    /**
     * The FF-alpha hex literals exceed Int.MAX_VALUE and are Longs in Kotlin, so toInt() keeps
     * their bits as negative Int colors.
     */
    val approved = listOf(
        MimiPrintColors(0xFFF7F9FA.toInt(), 0xFFE9EEF1.toInt(), 0xFFD7E0E5.toInt(), 0xFF596875.toInt()),
        MimiPrintColors(0xFFF0FBF4.toInt(), 0xFFDDF3E5.toInt(), 0xFFC7E9D4.toInt(), 0xFF237648.toInt()),
        MimiPrintColors(0xFFFFFBEA.toInt(), 0xFFFFF1BE.toInt(), 0xFFF7DEA0.toInt(), 0xFF946800.toInt()),
        MimiPrintColors(0xFFFFF5F3.toInt(), 0xFFFADFD9.toInt(), 0xFFF0C4BD.toInt(), 0xFFA22F38.toInt()),
        MimiPrintColors(0xFFF2F8FF.toInt(), 0xFFDEECFA.toInt(), 0xFFC8DEF1.toInt(), 0xFF245C93.toInt()),
        MimiPrintColors(0xFFF9F3FF.toInt(), 0xFFEBDDFA.toInt(), 0xFFDDC8EE.toInt(), 0xFF714397.toInt()),
        MimiPrintColors(0xFFFFF6FB.toInt(), 0xFFFCE3F1.toInt(), 0xFFF5C9E1.toInt(), 0xFFA94478.toInt()),
        MimiPrintColors(0xFFFFFAF1.toInt(), 0xFFFFE7CC.toInt(), 0xFFF7D3AE.toInt(), 0xFF9C531D.toInt())
    )
}
