/*
 * Holds one recognized text line with its confidence and bounding edges.
 */
package com.melravia.app

data class CoverTextLine(
    val text: String,
    val confidence: Double,
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
)
