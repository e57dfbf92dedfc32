/*
 * Matches OCR text lines read from a cover against a set of known title keys and reports the
 * strong titles, all surviving titles, and whether the reading is blocked. read first discards
 * unusable lines, then builds a directed neighbor graph with follows. It tries each single line,
 * each neighbor pair and each three-line chain as a joined candidate, looking it up in keys or in
 * the one series that the filenames corroborate. A candidate is dropped when a larger matching
 * group contains it, and a marker line sitting beside a strong hit sets blocked.
 */
package com.melravia.app

import java.io.IOException

internal class CoverOcrTitles(
    private val keys: Set<String>,
    private val normalize: (String) -> String = LocalCoverNameMatcher.Companion::key,
) {
    data class Evidence(val strong: List<String>, val all: List<String>, val blocked: Boolean)
    private data class Hit(val title: String, val indices: Set<Int>, val confidence: Double, val corroborated: Boolean)

    // Series prefixes of keys that end in an installment number of 2 or more;
    // such a bare prefix is ambiguous between installments and is never read as a title.
    private val numberedFamilies = keys.mapNotNullTo(HashSet()) { key ->
        val series = key.substringBefore(':')
        /**
         * Example: key "foo3:bar" has series "foo3", which trims to "foo", leaving "3", and 3 ≥ 2
         * adds "foo". "foo1" gives 1 and is skipped, and "foo" trims to itself, so it yields null.
         */
        series.trimEnd { it.isDigit() }
            .takeIf { it != series }
            ?.let { series.substring(it.length) }
            ?.toIntOrNull()
            ?.takeIf { it >= 2 }
            ?.let { series.trimEnd { ch -> ch.isDigit() } }
    }

    // Whether b continues a, either on a following line or further right on the same line.
    private fun follows(a: CoverTextLine, b: CoverTextLine): Boolean {
        // The taller of the two heights is the scale for every gap test below.
        val height = maxOf(a.bottom - a.top, b.bottom - b.top)
        // Comparing sums of top and bottom compares doubled centers, so b's center must lie lower
        // than a's. b may overlap a by up to the shorter height, may sit at most 1.6 heights below
        // it, and the two horizontal spans must overlap. Example: a 0..10 and b 14..24 give a gap
        // of 4, which is within 16.
        val vertical = (b.top + b.bottom) > (a.top + a.bottom) &&
            -minOf(a.bottom - a.top, b.bottom - b.top) <= b.top - a.bottom &&
            b.top - a.bottom <= height * 1.6 &&
            minOf(a.right, b.right) > maxOf(a.left, b.left)
        // b's center must lie right of a's, and the vertical centers may differ by at most half
        // the height. The gap from a.right to b.left must fall between -0.3 and 2 heights.
        val horizontal = (b.left + b.right) > (a.left + a.right) &&
            kotlin.math.abs((a.top + a.bottom) - (b.top + b.bottom)) <= height &&
            b.left - a.right in -height * .3..height * 2.0
        return vertical || horizontal
    }

    fun read(input: List<CoverTextLine>, filenames: List<String>, agreedSubtitle: String? = null): Evidence {
        // Over 64 lines returns empty, unblocked evidence, which bounds the three-line search
        // below.
        if (input.size > 64) return Evidence(emptyList(), emptyList(), false)
        val filenameKeys = filenames.map(normalize).distinct()
        // This is the single key whose part after ':' equals that of some filename key and whose
        // series is within one edit of that filename's series. If no key qualifies, or more than
        // one does, the result is null.
        val corroboratingSeries = filenameKeys.takeIf { it.isNotEmpty() }?.let { mine ->
            keys.singleOrNull { key ->
                val series = key.substringBefore(':')
                !numberedFamilies.contains(series) &&
                    series.length >= (if (series.any { it.code in 0x3400..0x9FFF }) 4 else 7) &&
                    mine.any {
                        it.substringAfter(':') == key.substringAfter(':') &&
                            atMostOneEdit(it.substringBefore(':'), series)
                    }
            }
        }
        // Keeps only lines with text of at most 160 characters, confidence in [.5, 1] and a
        // finite, non-negative box with positive size. Lines whose normalized series is a stop
        // label, or that contain boilerplate, are dropped.
        val lines = input.filter {
            it.text.isNotBlank() && it.text.length <= 160 && it.confidence >= .5 &&
                it.confidence <= 1 && it.left.isFinite() && it.top.isFinite() &&
                it.right.isFinite() && it.bottom.isFinite() &&
                it.left >= 0 && it.top >= 0 && it.right > it.left && it.bottom > it.top &&
                normalize(it.text).substringBefore(':') !in STOPS &&
                !BOILERPLATE.containsMatchIn(it.text)
        }
        // neighbors[i] holds every j for which line j follows line i. The relation is directed.
        val neighbors = lines.indices.map { index ->
            lines.indices.filter { it != index && follows(lines[index], lines[it]) }
        }
        // A line followed by more than 10 others marks too dense a layout, so read gives up.
        if (neighbors.any { it.size > 10 }) return Evidence(emptyList(), emptyList(), false)
        val hits = ArrayList<Hit>()
        // Candidates are joined with spaces in chain order and normalized before lookup.
        fun inspect(indices: List<Int>) {
            val joined = indices.joinToString(" ") { lines[it].text.trim() }
            val key = normalize(joined)
            val series = key.substringBefore(':')
            if (series in numberedFamilies || series.length < 2 || MARKER.matches(joined)) return
            // A group is only as confident as its weakest line.
            val confidence = indices.minOf { lines[it].confidence }
            if (key in keys) {
                // A hit counts as corroborated only at confidence ≥ .88 and only when the key
                // equals the filename-corroborated key, or when a single line exactly equals
                // agreedSubtitle.
                hits += Hit(
                    joined, indices.toSet(), confidence,
                    (corroboratingSeries == key || (indices.size == 1 && joined == agreedSubtitle)) &&
                        confidence >= .88,
                )
                return
            }
            // An OCR slip within one edit of the filename-corroborated series adopts that
            // series, provided the filenames did not produce this key themselves.
            if (corroboratingSeries != null && confidence >= .88 &&
                key !in filenameKeys &&
                key.substringAfter(':') == corroboratingSeries.substringAfter(':') &&
                atMostOneEdit(series, corroboratingSeries.substringBefore(':'))
            ) {
                // Records only the series part as the title.
                hits += Hit(corroboratingSeries.substringBefore(':'), indices.toSet(), confidence, true)
            }
        }
        // Chains follow neighbor edges. third != index stops a two-line cycle back to the start,
        // and any duplicate titles are removed at the end by distinct.
        for (index in lines.indices) {
            inspect(listOf(index))
            for (next in neighbors[index]) {
                inspect(listOf(index, next))
                for (third in neighbors[next]) if (third != index) inspect(listOf(index, next, third))
            }
        }
        val maximal = hits.filter { hit ->
            hits.none { other -> other.indices.size > hit.indices.size && other.indices.containsAll(hit.indices) }
        }
        val strong = maximal.filter { it.confidence >= .92 || it.corroborated }
        // A marker line adjacent to and close to a strong hit blocks the reading.
        val blocked = strong.any { hit ->
            val group = hit.indices.map { lines[it] }
            lines.indices.any { marker ->
                marker !in hit.indices && MARKER.matches(lines[marker].text.trim()) &&
                    (hit.indices.any { it in neighbors[marker] || marker in neighbors[it] }) &&
                    group.any { line ->
                        val other = lines[marker]
                        // The vertical gap is 0 when the lines overlap. It must be within three
                        // times the shorter line height.
                        val gap = maxOf(0.0, line.top - other.bottom, other.top - line.bottom.toDouble())
                        gap <= 3 * minOf(
                            line.bottom - line.top,
                            other.bottom - other.top,
                        ) && !isDetachedLabelNoise(other, group, keys)
                    }
            }
        }
        // Titles are deduplicated and keep their discovery order.
        return Evidence(
            strong.map { it.title }.distinct(),
            maximal.map { it.title }.distinct(),
            blocked,
        )
    }

    companion object {
        // Short volume or installment markers: digits, one or two letters with an
        // optional number, or roman numerals.
        private val MARKER = Regex("(?i)(?:\\d+|[a-z]{1,2}\\s*\\d*|[ivx]{1,5})")
        /**
         * Matches a run of 1 to 5 of i, v or x that touches no letter or digit, or such a run at
         * the end of the text right after a Han character.
         */
        private val ROMAN_HINT = Regex(
            "(?i)(?<![\\p{L}\\p{N}])[ivx]{1,5}(?![\\p{L}\\p{N}])|" +
                "(?<=[\\p{IsHan}])[ivx]{1,5}$",
        )
        private val BOILERPLATE = Regex("(?i)copyright|all\\s*rights\\s*reserved|licensed\\s*by|official\\s*seal|[©®]")
        /**
         * Compared against each line's normalized series in full, not as a substring.
         */
        private val STOPS = setOf(
            "gameboyadvance", "gameboy", "gba", "nintendo", "任天堂", "thepokemoncompany",
            "konami", "capcom", "banpresto", "sega", "cero", "tm", "nl",
            // Age rating and platform labels.
            "全年龄", "全年齢", "全年齢対象", "ゲームボーイアドバンス", "ゲームポーイアドバンス",
        )

        /**
         * Returns true only when aliases of the same series exist and none of them shares the
         * filename's part after ':'.
         */
        @Throws(IOException::class)
        fun differentInstallment(filename: String, aliases: List<String>): Boolean {
            // A filename with no number or roman numeral is a bare entry and never contradicts.
            if (!filename.any { it.isDigit() } && !ROMAN_HINT.containsMatchIn(filename)) return false
            val key = LocalCoverNameMatcher.key(filename)
            val stripped = key.substringAfter(':')
            if (stripped.isEmpty()) return false
            // Digits are removed so that numbered forms of a series compare equal, for example
            // "foo2" and "foo3" both become "foo".
            val series = key.substringBefore(':').filterNot { it.isDigit() }
            if (series.length < 3) return false
            val matching = aliases.map { LocalCoverNameMatcher.key(it) }.filter {
                val base = it.substringBefore(':').filterNot { ch -> ch.isDigit() }
                // A one-edit match is allowed only when both bases have at least 4 characters.
                base == series || (minOf(base.length, series.length) >= 4 && atMostOneEdit(series, base))
            }
            if (matching.isEmpty()) return false
            return matching.none { it.substringAfter(':') == stripped }
        }

        /**
         * Two-pointer walk. On a mismatch it advances the longer string's index, treated as a
         * deletion, or both indices when the lengths are equal, treated as a substitution.
         * Leftover tail characters also count as edits. Example: "abc" against "abxc" mismatches
         * once at c/x, skips x, then matches, giving true.
         */
        private fun atMostOneEdit(a: String, b: String): Boolean {
            if (kotlin.math.abs(a.length - b.length) > 1) return false
            var i = 0
            var j = 0
            var difference = 0
            while (i < a.length && j < b.length) {
                if (a[i] == b[j]) {
                    i += 1
                    j += 1
                } else if (++difference > 1) {
                    return false
                } else {
                    if (a.length >= b.length) i += 1
                    if (b.length >= a.length) j += 1
                }
            }
            difference += (a.length - i) + (b.length - j)
            return difference <= 1
        }
    }
}
