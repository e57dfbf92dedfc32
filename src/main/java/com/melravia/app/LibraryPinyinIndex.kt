/*
 * Maps Han code points to readings parsed from tab-separated text, and turns a title into extra
 * search keys: the full reading, a form with u-diaeresis spelled v, and the initials. parse builds
 * the map. aliases returns cached results and otherwise calls buildAliases, storing the result in
 * a cache of at most 256 titles.
 */
package com.melravia.app

import java.io.BufferedReader
import java.io.Reader
import java.text.Normalizer

class LibraryPinyinIndex private constructor(
    private val readings: Map<Int, String>,
) {
    private val cache = LinkedHashMap<String, List<String>>()

    fun aliases(title: String): List<String> =
        cache[title] ?: buildAliases(title)
            .also { aliases ->
                if (cache.size >= 256) cache.remove(cache.keys.first())
                cache[title] = aliases
            }

    private fun buildAliases(title: String): List<String> {
        var containsHan = false
        val full = StringBuilder()
        val initials = StringBuilder()
        // NFKC folds compatibility forms such as fullwidth letters before lookup. Code points that
        // have no reading and are not letters or digits, such as spaces and punctuation, are
        // dropped. Example: "1 号", with 号 read as hào, gives full "1hào" and initials "1h".
        Normalizer.normalize(title, Normalizer.Form.NFKC).codePoints().forEach { cp ->
            val reading = readings[cp]
            when {
                reading != null -> {
                    containsHan = true
                    full.append(reading)
                    initials.append(reading.first())
                }
                Character.isLetterOrDigit(cp) -> {
                    full.appendCodePoint(cp)
                    initials.appendCodePoint(cp)
                }
            }
        }
        // A title with no mapped code point gets no aliases, so Latin-only titles add nothing
        // here.
        if (!containsHan) return emptyList()
        val usageForm = Normalizer.normalize(full, Normalizer.Form.NFD)
            .replace("u\u0308", "v")
        return listOf(full.toString(), usageForm, initials.toString())
            .map(::normalizeLibrarySearchValue)
            .filter(String::isNotBlank)
            .distinct()
    }

    companion object {
        fun parse(reader: Reader): LibraryPinyinIndex {
            val readings = reader.buffered().useLines { lines ->
                buildMap {
                    lines
                        .filter { it.isNotBlank() && !it.startsWith('#') }
                        .forEach { line ->
                            val fields = line.split('\t')
                            // Each data line must be a hex code point, a tab and a non-blank
                            // reading. A malformed, invalid or repeated code point fails the whole
                            // parse with IllegalArgumentException.
                            require(fields.size == 2) { "Invalid Mandarin search entry" }
                            val codePoint = fields[0].toInt(16)
                            require(Character.isValidCodePoint(codePoint) && fields[1].isNotBlank())
                            require(put(codePoint, fields[1]) == null) {
                                "Duplicate Mandarin search entry"
                            }
                        }
                }
            }
            require(readings.isNotEmpty()) { "Empty Mandarin search index" }
            return LibraryPinyinIndex(readings)
        }
    }
}
