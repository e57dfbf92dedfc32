/*
 * Normalizes text for library search and ranks matches. Values are lowercased, split into base
 * letters and marks, stripped of marks and reduced to letters and digits. librarySearchMatchScore
 * compares the normalized query with primary values and alias values, and lower scores are better.
 */
package com.melravia.app

import java.text.Normalizer
import java.util.Locale

private val COMBINING_MARK_TYPES = setOf(
    Character.NON_SPACING_MARK.toInt(),
    Character.ENCLOSING_MARK.toInt(),
    Character.COMBINING_SPACING_MARK.toInt(),
)

/**
 * Example: "Café-2" becomes "cafe2".
 */
fun normalizeLibrarySearchValue(value: String): String =
    Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFKD)
        .filterNot { Character.getType(it) in COMBINING_MARK_TYPES }
        .filter(Char::isLetterOrDigit)

fun librarySearchMatchScore(
    query: String,
    primaryValues: List<String>,
    aliasValues: List<String>,
): Int? {
    val needle = normalizeLibrarySearchValue(query)
    // A blank query, such as punctuation only, matches everything with the best score.
    if (needle.isBlank()) return 0
    // Scores are base for an exact match, base+1 for a prefix and base+2 for a substring. Primary
    // values use 0–2 and aliases 3–5, and null means no match. Example: "ma" against "Mario" gives
    // 1.
    fun firstMatch(values: List<String>, base: Int): Int? =
        values.asSequence()
            .map(::normalizeLibrarySearchValue)
            .filter(String::isNotBlank)
            .mapNotNull { value ->
                when {
                    value == needle -> base
                    value.startsWith(needle) -> base + 1
                    value.contains(needle) -> base + 2
                    else -> null
                }
            }.minOrNull()
    return listOfNotNull(
        firstMatch(primaryValues, 0),
        firstMatch(aliasValues, 3),
    ).minOrNull()
}

/**
 * Titles are included alongside their pinyin aliases. distinct keeps the first occurrence, so
 * known aliases come first.
 */
fun librarySearchAliasValues(
    titles: List<String>,
    knownAliases: List<String>,
    pinyin: LibraryPinyinIndex,
): List<String> = (
    knownAliases +
        titles +
        titles.flatMap(pinyin::aliases)
    ).distinct()
