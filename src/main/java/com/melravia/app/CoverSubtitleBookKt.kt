/*
 * Decides that a stray two-letter OCR line is noise when it is not a protected marker, the title
 * alone matches the catalog but the title joined with the marker does not, and the low-confidence,
 * partly lowercase marker sits at least its own height left of every title line.
 */
@file:JvmName("CoverSubtitleBookKt")

package com.melravia.app

private val TWO_LETTERS = Regex("[a-zA-Z]{2}")
private val PROTECTED_MARKER = Regex("(?i)(?:[ivx]+|dx|ex|sp|og|jp|us|eu|uk|cn|gb)")

internal fun isDetachedLabelNoise(
    marker: CoverTextLine,
    titleLines: List<CoverTextLine>,
    catalogKeys: Set<String>,
): Boolean {
    val text = marker.text.trim()
    if (!TWO_LETTERS.matches(text) || PROTECTED_MARKER.matches(text)) return false
    if (titleLines.any { it.confidence < 0.92 }) return false
    val title = titleLines.joinToString(" ") { it.text.trim() }
    if (LocalCoverNameMatcher.key(title) !in catalogKeys) return false
    if (LocalCoverNameMatcher.key("$title $text") in catalogKeys ||
        LocalCoverNameMatcher.key("$text $title") in catalogKeys
    ) return false
    val height = marker.bottom - marker.top
    return marker.confidence < 0.92 && text.any { it.isLowerCase() } &&
        titleLines.all { it.left - marker.right >= height }
}
