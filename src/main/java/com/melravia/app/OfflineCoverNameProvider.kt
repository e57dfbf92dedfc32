/*
 * Builds an OfflineCoverNameProfile from a catalogue-style title. It peels trailing revision,
 * language and region tags to collect shorter aliases, may add a printable internal title, and
 * then reads language codes from parenthesized groups, falling back to the region.
 */
package com.melravia.app

object OfflineCoverNameProvider {
    /**
     * Matches a group of two or more two-letter codes, such as "(En,Fr,De)".
     */
    private val LANGUAGE_GROUP = Regex("""\(((?:[A-Z][a-z][,+]?){2,})\)""")
    private val LANGUAGE_CODE = Regex("""[A-Z][a-z]""")
    /**
     * Matches only the last parenthesized tag, whether a revision, a language list or a region.
     */
    private val TRAILING_METADATA = Regex(
        """\s*\((?:Rev(?:ision)?\s+[^)]+|En(?:[,+][A-Z][a-z])*|Fr(?:[,+][A-Z][a-z])*|De(?:[,+][A-Z][a-z])*|Es(?:[,+][A-Z][a-z])*|It(?:[,+][A-Z][a-z])*|Ja(?:[,+][A-Z][a-z])*|Zh(?:[,+][A-Z][a-z])*|Ko(?:[,+][A-Z][a-z])*|USA(?:,\s*Europe)?|Europe|Japan|China|Taiwan|Korea|Australia|France|Germany|Spain|Italy|Netherlands|Denmark|Russia|World)\)$""",
        RegexOption.IGNORE_CASE,
    )
    private val LANGUAGE_MAP = mapOf(
        "en" to "en", "fr" to "fr", "de" to "de", "es" to "es", "it" to "it",
        "ja" to "ja", "zh" to "zh", "ko" to "ko", "nl" to "nl", "sv" to "sv",
        "da" to "da", "no" to "no", "fi" to "fi", "pt" to "pt", "ru" to "ru",
    )

    fun profile(canonicalTitle: String, region: String?, internalTitle: String? = null): OfflineCoverNameProfile {
        val aliases = linkedSetOf<String>()
        var base = canonicalTitle.trim()
        // Strips one tag per pass; "Game (USA) (En,Fr)" yields "Game (USA)" and then "Game". It
        // stops when nothing changes or the result would be blank.
        while (true) {
            val stripped = TRAILING_METADATA.replace(base, "").trim()
            if (stripped == base || stripped.isBlank()) break
            aliases += stripped
            base = stripped
        }
        // Accepted only if it has at least three characters, all printable ASCII.
        internalTitle?.trim()
            ?.takeIf { it.length >= 3 && it.all { ch -> ch in ' '..'~' } }
            ?.let(aliases::add)
        // Drops the canonical title if the internal title had added it.
        aliases.remove(canonicalTitle.trim())

        val languages = linkedSetOf<String>()
        // Codes not in LANGUAGE_MAP, such as "Pl", are skipped.
        LANGUAGE_GROUP.findAll(canonicalTitle).forEach { match ->
            LANGUAGE_CODE.findAll(match.groupValues[1]).forEach { language ->
                LANGUAGE_MAP[language.value.lowercase()]?.let(languages::add)
            }
        }
        // Region is used only when the title gave no known language code.
        if (languages.isEmpty()) languageForRegion(region)?.let(languages::add)
        return OfflineCoverNameProfile(canonicalTitle.trim(), aliases.toList(), languages.toList())
    }

    private fun languageForRegion(region: String?): String? = when (region?.lowercase()) {
        "usa", "australia" -> "en"
        "japan" -> "ja"
        "china", "taiwan" -> "zh"
        "korea" -> "ko"
        "france" -> "fr"
        "germany" -> "de"
        "spain" -> "es"
        "italy" -> "it"
        "netherlands" -> "nl"
        "denmark" -> "da"
        "russia" -> "ru"
        else -> null
    }
}
