/*
 * Decides which reviewed work a GBA game entry belongs to by matching its source title and ROM
 * header against names built from reviewed records and from code-to-name references. At
 * construction, rows with four-character codes are grouped by their first three code characters.
 * Within each group, rows sharing a claim are joined by union-find and assembled into works.
 * analyze screens metadata, strips serial prefixes from the title, then narrows candidates by a
 * title index, edition numbers and header checks, accepting only when exactly one work remains;
 * otherwise it returns a reason. Works requested through an exact record are cached by work id.
 */
package com.melravia.app

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Each reference pairs a game code (first) with a reference name (second); they feed both
 * synthetic rows and English fallbacks in assemble.
 */
internal class GameWorkResolver(
    records: Collection<ReviewedGameName>,
    private val matcher: LocalCoverNameMatcher,
    private val references: List<Pair<String, String>> = emptyList(),
) {
    /**
     * referenceOnly is true when every contributing row has an empty sha1, and names holds the
     * matcher's names plus every localized value.
     */
    private data class Work(
        val id: String,
        val sourceIds: Set<String>,
        val codes: Set<String>,
        val referenceOnly: Boolean,
        val localized: Map<String, String>,
        val names: List<String>,
    )

    /**
     * compact and numbers split the work key at its first colon; if the key has no colon, both
     * return the whole key.
     */
    private fun key(value: String) = matcher.workKey(value)
    private fun compact(value: String) = key(value).substringBefore(':')
    private fun numbers(value: String) = key(value).substringAfter(':')

    // Union-find lookup: follows parent links until the set representative is reached.
    private fun findRoot(parent: IntArray, start: Int): Int {
        var node = start
        /**
         * No path compression is done, so lookups walk the full chain each time.
         */
        while (parent[node] != node) node = parent[node]
        return node
    }

    private fun title(value: String): String {
        // The extension is dropped only for gba, zip or 7z in any case, so "Foo.GBA" becomes "Foo"
        // while "Foo.bin" is passed on unchanged.
        val withoutExtension = value
            .substringBeforeLast('.')
            .takeIf { value.substringAfterLast('.').lowercase() in setOf("gba", "zip", "7z") }
            ?: value
        return CoverFileEvidence.extract(withoutExtension).title.trim(' ', '_', '-', '《', '》', '「', '」')
    }

    private val reviewedById = records.groupBy { it.workId }
    private val referencesByCode = references.groupBy({ it.first }, { it.second })
    /**
     * Four-character codes that already have reviewed records; references for these codes get no
     * synthetic rows, and analyze uses the set when filtering reference-only works.
     */
    private val reviewedCodes = records.map { it.gameCode }.filter { it.length == 4 }.toSet()
    /**
     * References for unreviewed four-character codes become English-only rows; a name is kept only
     * if it has a letter and no character in the 0x3040..0x9FFF range.
     */
    private val referenceRecords = references
        .filter { it.first.length == 4 && it.first !in reviewedCodes }
        .flatMap { (code, reference) ->
            matcher.workNames(listOf(reference))
                .filter { name -> name.any(Char::isLetter) && name.none { it.code in 0x3040..0x9FFF } }
                .map { name ->
                    ReviewedGameName(
                        "",
                        "",
                        0L,
                        code,
                        key(name),
                        mapOf("en" to name),
                        listOf(name),
                    )
                }
        }
    private fun closeSource(source: String, known: String): Boolean {
        val left = compact(source)
        val right = compact(known)
        if (left == right) return true
        // Both compacted names need at least six characters and identical numeric parts before any
        // edit distance is considered.
        val sameSeries = minOf(left.length, right.length) >= 6 && numbers(source) == numbers(known)
        val romanNumerals = Regex("(?:^|[ _-])([A-Za-z])$")
        // The single trailing letter after a separator must agree, or be absent in both, since
        // null equals null here.
        val bothRomanNumerals = romanNumerals.find(source)?.groupValues?.get(1)?.lowercase() ==
            romanNumerals.find(known)?.groupValues?.get(1)?.lowercase()
        // Names of 12 or more compacted characters tolerate two edits, shorter ones one; e.g.
        // lengths 13 and 14 allow 2, and the gap of 1 lets the distance be computed.
        val allowed = if (minOf(left.length, right.length) >= 12) 2 else 1
        // Levenshtein distance over the compacted names, computed with a single row.
        val distance = abs(left.length - right.length) > allowed || !sameSeries || !bothRomanNumerals ||
            IntArray(right.length + 1) { it }.also { row ->
                left.forEachIndexed { leftIndex, leftChar ->
                    var diagonal = row[0]
                    row[0] = leftIndex + 1
                    right.forEachIndexed { rightIndex, rightChar ->
                        val replace = diagonal + if (leftChar == rightChar) 0 else 1
                        // diagonal carries the previous row's value at this column before it is
                        // overwritten, which the next cell needs as its substitution base.
                        diagonal = row[rightIndex + 1]
                        row[rightIndex + 1] = minOf(row[rightIndex] + 1, diagonal + 1, replace)
                    }
                }
            }.last() > allowed
        return sameSeries && bothRomanNumerals && !distance
    }

    private fun assemble(rows: List<ReviewedGameName>): Work {
        // Rows are widened with every record sharing their work ids, then deduplicated on sha1,
        // work id and code together.
        val all = (rows + rows.flatMap { reviewedById[it.workId].orEmpty() }).distinctBy { Triple(it.sha1, it.workId, it.gameCode) }
        val canonical = matcher.expand(all.flatMap { it.names() }.distinct())
        val names = matcher.workNames(canonical)
        val reviewedLocales = matcher.reviewedLocales(names)
        // Per locale, the first value that workNames returns unchanged is preferred; otherwise the
        // first value seen is used.
        val localized = all.flatMap { it.localized.entries }.groupBy({ it.key }, { it.value })
            .mapValues { (_, values) -> values.firstOrNull { matcher.workNames(listOf(it)) == listOf(it) } ?: values.first() }
            .toMutableMap()
        reviewedLocales.forEach { (locale, value) -> localized.putIfAbsent(locale, value) }
        val audited = all.map { it.gameCode }.distinct()
        val referenceNames = audited.flatMap { referencesByCode[it].orEmpty() }
        // An English fallback is used only when all references for the work's codes collapse to
        // exactly one distinct name; two or more leave it unset.
        val reference = referenceNames
            .flatMap { matcher.workNames(listOf(it)) }
            .distinct()
            .singleOrNull()
        if ("en" !in localized && reference != null) localized["en"] = reference
        return Work(
            id = matcher.reviewedWorkKey(names) ?: all.map { it.workId }.sorted().first(),
            sourceIds = all.map { it.workId }.toSet(),
            codes = all.map { it.gameCode }.toSet(),
            referenceOnly = all.all { it.sha1.isEmpty() },
            localized = localized.toMap(),
            names = (names + localized.values).distinct(),
        )
    }

    // Rows sharing a work id, English key or reviewed key are merged into one work per product prefix.
    private val products =
        (records + referenceRecords)
            .filter { it.gameCode.length == 4 }
            .groupBy { it.gameCode.take(3) }
            .mapValues { (_, rows) ->
                val parent = IntArray(rows.size) { it }
                // Maps each claim, a kind tag plus its value, to the first row that made it; the
                // tag keeps a work id from matching an equal English key.
                val firstOwner = LinkedHashMap<Pair<Int, String>, Int>()
                rows.forEachIndexed { index, row ->
                    listOfNotNull(
                        0 to row.workId,
                        row.localized["en"]?.let { 1 to key(it) },
                        matcher.reviewedWorkKey(row.names())?.let { 2 to it },
                    ).forEach { claim ->
                        val owner = firstOwner.putIfAbsent(claim, index)
                        // A later row with the same claim joins its root to the first owner's
                        // root, so if rows 0 and 2 share an English key and row 1 shares a work id
                        // with row 2, all three end up in one work.
                        if (owner != null) parent[findRoot(parent, index)] = findRoot(parent, owner)
                    }
                }
                rows.indices.groupBy { findRoot(parent, it) }.values.map { group -> assemble(group.map(rows::get)) }
            }
    /**
     * Maps the key of each cleaned work name to the ids of the works that carry it; one key can
     * point to several works.
     */
    private val sourceWorks =
        products.values.flatten()
            .flatMap { work -> work.names.map { key(title(it)) to work.id } }
            .groupBy({ it.first }, { it.second })
    /**
     * Built lazily on first use; headerMatches uses it to accept three- or four-character tokens
     * that belong to exactly one work.
     */
    private val shortHeaderOwners by lazy {
        products.values.flatten()
            .flatMap { work -> work.names.flatMap { it.split(Regex("[^\\p{L}\\p{N}]+")).map { token -> compact(token) to work.id } } }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }
    }
    private val exactWorkCache = ConcurrentHashMap<String, Work>()

    private fun sourceTitle(raw: String): String {
        val clean = title(raw)
        if (key(clean) in sourceWorks) return clean
        // Leading serials such as "[123]", "No. 12", "0123" or "12 - " are recognised, as is a
        // short number placed directly before a CJK character or opening bracket.
        val serial = Regex("""(?i)^(?:\[[0-9]{1,5}]|【[0-9]{1,5}】|\([0-9]{1,5}\)|no\.\s*[0-9]{1,5}|[0-9]{1,5}[\s._、–—-]+|0[0-9]{1,3}|[0-9]{1,3}(?=[\u3400-\u9FFF\u300A\u300C\u300E]))[\s._、–—-]*""")
        // Titles starting with 007, a 2D or 3D style prefix, or a year are returned as they are,
        // because the leading number belongs to the name.
        if (Regex("""^(?:007|[23][ ._-]+[dD]\b|(?:19|20)[0-9]{2})""").containsMatchIn(clean)) return clean
        val body = serial.find(clean)?.let { clean.substring(it.range.last + 1) } ?: return clean
        val stripped = title(body)
        // The stripped title replaces the original only if its key is a known work title, so "0421
        // - Foo" becomes "Foo" only when "Foo" is indexed.
        return if (key(stripped) in sourceWorks) stripped else clean
    }

    // Checks whether the compacted header can be spelled from the name's words, their initials or prefixes.
    private fun structuredHeader(raw: String, name: String, allowGaps: Boolean): Boolean {
        val header = compact(raw)
        if (header.length !in 7..24) return false
        val words = name.split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)
        val compacted = words.map(::compact)
        if (compacted.size > 24) return false
        val optional = setOf("the", "of", "and", "for", "no", "to", "game", "boy", "advance", "gba", "agb")
        val dead = HashSet<List<Int>>()

        // Searches words left to right. Each word may be skipped or may consume the header as its
        // whole form, plain form, first letter or first four letters. If the compacted words were
        // "dragon" and "quest", the header "dragquest" passes with two matches and five letters.
        fun visit(index: Int, position: Int, letters: Int, matched: Int, digits: Int): Boolean {
            if (position == header.length) return matched >= 2 && (letters >= 5 || digits >= 3)
            if (index == compacted.size) return false
            // Counters are capped at their thresholds because values above them pass exactly the
            // same final test, so capped states can be treated as already failed.
            if (!dead.add(listOf(index, position, letters.coerceAtMost(5), matched.coerceAtMost(2), digits.coerceAtMost(3)))) return false
            val word = compacted[index]
            // Filler words and a leading article can always be skipped; with allowGaps, any word
            // without digits can be skipped as well.
            val skipped = (word in optional || index == 0 && word in setOf("a", "an")) || allowGaps && word.none(Char::isDigit)
            if (skipped && visit(index + 1, position, letters, matched, digits)) return true
            val plain = words[index].lowercase().filter { it.isLetterOrDigit() }
            val shapes = buildSet {
                add(word)
                add(plain)
                if (word.length >= 3 && word.none(Char::isDigit)) add(word.take(1))
                if (word.length > 4 && word.none(Char::isDigit)) add(word.take(4))
            }
            return shapes.any { shape ->
                header.startsWith(shape, position) && visit(
                    index + 1,
                    position + shape.length,
                    letters + if (shape == word || shape == plain) words[index].count(Char::isLetter) else 0,
                    matched + 1,
                    digits + shape.count(Char::isDigit),
                )
            }
        }
        return visit(0, 0, 0, 0, 0)
    }

    private fun headerMatches(raw: String, work: Work, code: String, strong: Boolean): Boolean {
        val header = raw.replace(Regex("""(?i)^(?:AGB|GBA)[ _-]+"""), "")
        val candidates = listOfNotNull(
            header,
            header.takeIf { it.length >= 9 && it.last() == code.lastOrNull() }?.dropLast(1),
        )
        return candidates.any { candidate ->
            val compactCandidate = compact(candidate)
            work.names.any { name ->
                val known = title(name)
                val compactKnown = compact(known)
                val knownTokens = Regex("[^\\p{L}\\p{N}]+")
                    .split(known)
                    .map(::compact)
                compactCandidate.length >= 3 && compactCandidate == compactKnown ||
                    raw.length == 12 && compactCandidate.length >= 8 && compactKnown.startsWith(compactCandidate) ||
                    !strong && compactCandidate.length >= 5 && compactCandidate in knownTokens ||
                    !strong && compactCandidate.length in 3..4 && shortHeaderOwners[compactCandidate]?.size == 1 && compactCandidate in knownTokens ||
                    (!strong && compactCandidate.length >= 8 && closeSource(candidate, known) || structuredHeader(candidate, known, strong))
            }
        }
    }

    fun analyze(game: GameEntry, exact: ReviewedGameName? = null): WorkRecognitionDecision {
        if (exact != null) return WorkRecognitionDecision(
            exactWorkCache.computeIfAbsent(exact.workId) { (reviewedById[it].orEmpty().ifEmpty { listOf(exact) }).let(::assemble) }.let {
                ResolvedGameWork(it.id, it.localized, it.names, ResolvedGameWork.signature(game))
            },
            WorkRecognitionReason.RECOGNIZED,
            1,
        )
        if (!game.platform.equals("GBA", ignoreCase = true) || game.sha1?.length != 40 || game.fileSize < 192) return reject(WorkRecognitionReason.INCOMPLETE_METADATA)
        // The code must be exactly four uppercase letters or digits, since matches tests the whole
        // string.
        val code = game.gameCode?.takeIf { Regex("[A-Z0-9]{4}").matches(it) } ?: return reject(WorkRecognitionReason.INCOMPLETE_METADATA)
        val rawTitle = game.sourceTitle ?: game.title
        val source = sourceTitle(rawTitle)
        if (Regex("""(?i)\bhack\b|randomiz|\bremake\b|改版|重制|重製""").containsMatchIn(source)) return reject(WorkRecognitionReason.MODIFIED_WORK)
        val audit = products[code.take(3)].orEmpty()
        val referenceMatches = audit.filter { it.referenceOnly && code in it.codes }
        // Reference-only works for other codes are dropped when this code has its own
        // reference-only work or is a reviewed code.
        val reviewed = audit.filterNot { it.referenceOnly && code !in it.codes && (referenceMatches.isNotEmpty() || code in reviewedCodes) }
        if (reviewed.isEmpty()) return reject(WorkRecognitionReason.MISSING_WORK_DATA)
        // An empty set means the title points to no indexed work and does not narrow the
        // candidates.
        val expected = sourceWorks[key(source)].orEmpty().toSet()
        var conflict = false
        val matches = reviewed.filter { work ->
            val exact = work.names.any { key(title(it)) == key(source) }
            // A work whose names differ from the source only in their numeric part is excluded, so
            // one numbered entry of a series is not matched to another.
            val differentEditionNumber = !exact && work.names.any { name ->
                val known = title(name)
                compact(source).filterNot(Char::isDigit) == compact(known).filterNot(Char::isDigit) && numbers(source) != numbers(known)
            }
            val candidate = !differentEditionNumber && (expected.isEmpty() || work.id in expected) &&
                if (!game.headerValid) exact && headerMatches(game.romTitle.orEmpty(), work, code, strong = true)
                else work.names.any { closeSource(source, title(it)) } || headerMatches(game.romTitle.orEmpty(), work, code, strong = false)
            // A conflict is recorded even if another work matches, but it only sets the reason
            // when there is not exactly one match.
            conflict = conflict || differentEditionNumber || expected.isNotEmpty() && work.id !in expected
            candidate
        }
        val work = matches.singleOrNull() ?: return reject(
            when {
                matches.size > 1 -> WorkRecognitionReason.AMBIGUOUS_WORK
                conflict -> WorkRecognitionReason.CONFLICTING_TEXT
                !game.headerValid -> WorkRecognitionReason.HEADER_NOT_CORROBORATED
                else -> WorkRecognitionReason.MISSING_TEXT_LINK
            },
            matches.size,
        )
        return WorkRecognitionDecision(
            ResolvedGameWork(work.id, work.localized, work.names, ResolvedGameWork.signature(game)),
            WorkRecognitionReason.RECOGNIZED,
            1,
        )
    }

    fun resolve(game: GameEntry): ResolvedGameWork? {
        // Returns null for every outcome except recognition.
        return analyze(game).work
    }

    /**
     * count defaults to zero; ambiguous rejections carry the number of matching works.
     */
    private fun reject(reason: WorkRecognitionReason, count: Int = 0) = WorkRecognitionDecision(null, reason, count)
}
