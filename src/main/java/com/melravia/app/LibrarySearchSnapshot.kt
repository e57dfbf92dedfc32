/*
 * Ranks library entries against a query and returns their keys, best match first. build makes each
 * entry from a LibrarySearchSource, adding official names and pinyin aliases, all normalized and
 * deduplicated. search scores the title and the aliases through score, keeps each entry's best
 * score, and sorts by score and then by source order. Only the last query and its result are
 * cached.
 */
package com.melravia.app

class LibrarySearchSnapshot private constructor(
    private val entries: List<Entry>,
) {
    private var previousQuery: String? = null
    private var previousResult: List<String> = emptyList()

    fun search(query: String): List<String> {
        // The cache compares the raw query, so two queries that normalize alike but are typed
        // differently still rescan.
        if (previousQuery == query) {
            return previousResult
        }

        val normalizedQuery = normalizeLibrarySearchValue(query)
        // A query that normalizes to nothing lists every key in source order.
        if (normalizedQuery.isEmpty()) {
            val allKeys = entries.map(Entry::key)
            previousQuery = query
            previousResult = allKeys
            return allKeys
        }

        // An all-digit query matches titles only, with no alias or multi-term matching.
        val numeric = normalizedQuery.all(Char::isDigit)
        val terms = query.trim()
            .split(Regex("\\s+"))
            .map(::normalizeLibrarySearchValue)
            .filter(String::isNotEmpty)

        val matches = entries.mapIndexedNotNull { index, entry ->
            val primaryScore = score(normalizedQuery, numeric, terms, entry.primary, exactScore = 0)
            val aliasScore = if (numeric) {
                null
            } else {
                // Alias scores start at 3, so a title prefix (1) or substring (2) still outranks
                // an exact alias hit (3).
                entry.aliases.mapNotNull { score(normalizedQuery, numeric, terms, it, exactScore = 3) }.minOrNull()
            }
            // Each match carries its index, which breaks ties in the sort so entries with equal
            // scores keep source order.
            listOfNotNull(primaryScore, aliasScore).minOrNull()?.let { Triple(entry.key, it, index) }
        }
            .sortedWith(compareBy<Triple<String, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first }

        previousQuery = query
        previousResult = matches
        return matches
    }

    // Lower is better: exact, prefix, substring, then all terms contained; null when nothing matches.
    private fun score(
        normalizedQuery: String,
        numeric: Boolean,
        terms: List<String>,
        candidate: String,
        exactScore: Int,
    ): Int? {
        return when {
            candidate == normalizedQuery -> exactScore
            candidate.startsWith(normalizedQuery) -> exactScore + 1
            candidate.contains(normalizedQuery) -> exactScore + 2
            // Scattered terms can match only when the query yields two or more terms and is not
            // all digits.
            !numeric && terms.size > 1 && terms.all(candidate::contains) -> exactScore + 2
            else -> null
        }
    }

    companion object {
        fun build(
            sources: List<LibrarySearchSource>,
            pinyin: LibraryPinyinIndex? = null,
            official: Map<String, List<String>> = emptyMap(),
        ): LibrarySearchSnapshot {
            return LibrarySearchSnapshot(
                sources.map { source ->
                    Entry(
                        key = source.key,
                        primary = normalizeLibrarySearchValue(source.title),
                        aliases = (listOf(source.title) + source.aliases + (official[source.key] ?: emptyList()))
                            .filter(String::isNotBlank)
                            .distinct()
                            .let { names -> names + names.flatMap { alias -> pinyin?.aliases(alias).orEmpty() } }
                            .map(::normalizeLibrarySearchValue)
                            .filter(String::isNotEmpty)
                            .distinct(),
                    )
                },
            )
        }
    }

    private data class Entry(
        val key: String,
        val primary: String,
        val aliases: List<String>,
    )
}
