/*
 * Builds name rows for cover matching by merging legacy name rows with reviewed import records.
 * Each reviewed work goes under the legacy identity its names resolve to uniquely, or under its
 * own catalog key otherwise. rows first resolves identities through LocalCoverNameMatcher. It then
 * joins identities that share names in a link map, rewrites the legacy rows, and appends one row
 * per record, dropping restricted aliases that no reviewed name of the row covers. withoutCredits
 * separately strips bracketed credit annotations from a name, and revisions picks out revision
 * tags.
 */
package com.melravia.app

internal object CoverNameFacts {
    const val WORK_PREFIX = "@work:"
    /**
     * Matches one bracket group of any of five kinds. Its content may hold other bracket kinds but
     * not its own, so nested pairs of the same kind match only the innermost pair.
     */
    private val brackets = Regex("""\[[^\[\]]*]|\([^()]*\)|（[^（）]*）|【[^【】]*】|〔[^〔〕]*〕""")
    /**
     * Group 1 lazily takes the name. The version is one of: separator plus optional v and dotted
     * digits (group 2), an attached v plus digits (group 3), or attached digits with at least one
     * dot (group 4). For example, "Studio v1.2" gives group 1 "Studio" and group 2 "1.2", and
     * "Studiov3" gives group 3 "3".
     */
    private val creditVersion = Regex("""(?i)^(.+?)(?:[ _-]+v?(\d+(?:\.\d+)*)|v(\d+(?:\.\d+)*)|(\d+\.\d+(?:\.\d+)*))$""")

    /**
     * Passes an ordinarySubject that always returns null, so no ordinary-subject aliases are
     * added.
     */
    fun rows(
        legacy: List<List<String>>,
        records: Collection<ReviewedGameName>,
        facts: ReviewedImportNames,
        matchingText: (String) -> String,
    ): List<List<String>> = rows(legacy, records, facts, matchingText) { null }

    fun rows(
        legacy: List<List<String>>,
        records: Collection<ReviewedGameName>,
        facts: ReviewedImportNames,
        matchingText: (String) -> String,
        ordinarySubject: (String) -> String?,
    ): List<List<String>> {
        // With no reviewed records the legacy rows come back untouched, without any @work prefix.
        if (facts.records.isEmpty()) return legacy
        val cache = HashMap<String, String>()
        // Memoized per raw string; matchingText is applied before LocalCoverNameMatcher.key.
        fun key(value: String): String = cache.getOrPut(value) { LocalCoverNameMatcher.key(matchingText(value)) }
        // A one-name row becomes ["X", "X"], so the matcher still sees the name after the first
        // entry.
        val legacyRows = legacy.map { row -> if (row.size == 1) row + row else row }
        val matcher = LocalCoverNameMatcher(legacyRows, matchingText = matchingText)
        val restricted = facts.records.values.flatMap { it.restrictedAliases }.map(::key).toSet()
        // Per work: its complete aliases, their ordinary subjects where defined, and the mixed
        // edition names, deduplicated.
        val complete = facts.records.values.associate { record ->
            record.workId to (record.completeAliases + record.completeAliases.mapNotNull(ordinarySubject) + rowsMixedEditionNames(matcher, restricted, ::key, record)).distinct()
        }
        val names = facts.records.values.associate { it.workId to (it.localized.values + complete.getValue(it.workId)).distinct() }
        val workCache = HashMap<String, Set<String>>()
        // English names are tried first. Because of the elvis, the code falls back to all
        // localized names when the English names give no legacy work or more than one.
        val identities = records.groupBy(ReviewedGameName::workId).mapValues { (_, values) ->
            rowsUniqueWork(workCache, matcher, values.mapNotNull { it.localized[UiLanguage.ENGLISH.languageTag] }) ?: rowsUniqueWork(workCache, matcher, values.flatMap { it.localized.values })
        }
        val identityRecords = facts.records.values.filter { identities[it.workId] != null }.groupBy { identities.getValue(it.workId)!! }
        // Per legacy identity, the restricted alias keys of its records that none of their names
        // cover.
        val gameExclusions = identityRecords.mapValues { (_, values) -> values.flatMap { it.restrictedAliases }.map(::key).toSet() - values.flatMap { rowsNames(names, it) }.map(::key).toSet() }
        // Records without a reviewed identity resolve from their English name alone, or from all
        // localized names when no English name exists.
        val fallbackIdentities = facts.records.values.associate {
            val english = it.localized[UiLanguage.ENGLISH.languageTag]
            it.workId to (identities[it.workId] ?: if (english != null) rowsUniqueWork(workCache, matcher, listOf(english)) else rowsUniqueWork(workCache, matcher, it.localized.values.toList()))
        }
        val namesByKey = buildMap<String, MutableList<String>> {
            for (record in facts.records.values) for (name in rowsNames(names, record)) this.getOrPut(key(name)) { mutableListOf() } += record.workId
        }.mapValues { (_, workIds) -> workIds.toSet() }
        // Links between work identities; each link points from the larger identity to the smaller one.
        val sharedGameIdentities = mutableMapOf<String, String>()
        // Follows links to the root and compresses the path. Each link points to a strictly
        // smaller string, so the walk always ends.
        fun canonical(value: String): String {
            val parent = sharedGameIdentities[value] ?: return value
            return canonical(parent).also { sharedGameIdentities[value] = it }
        }
        for (record in facts.records.values) {
            val identity = identities[record.workId] ?: continue
            // A name joins two identities only when it resolves uniquely, is not excluded there,
            // and every other work using its key already agrees.
            aliases@ for (name in rowsNames(names, record)) {
                val otherIdentity = rowsUniqueWork(workCache, matcher, listOf(name)) ?: continue
                if (key(name) in gameExclusions[otherIdentity].orEmpty()) continue
                val englishKey = record.localized[UiLanguage.ENGLISH.languageTag]?.let(::key)
                for (other in namesByKey[key(name)].orEmpty()) {
                    // True when the name is this record's English name and the other record's
                    // English name has the same key.
                    val sameEnglishVariant = englishKey != null && key(name) == englishKey &&
                        facts.records[other]?.localized?.get(UiLanguage.ENGLISH.languageTag)?.let(::key) == englishKey
                    // An other work with no fallback identity compares null to a string, so it
                    // also blocks the name.
                    if (other != record.workId && !sameEnglishVariant &&
                        fallbackIdentities[other]?.let(::canonical) != canonical(identity)
                    ) continue@aliases
                }
                val left = canonical(identity)
                val right = canonical(otherIdentity)
                // Points the larger root at the smaller one, so "b" and "a" give "b" -> "a", and
                // the smallest key stays canonical.
                if (left != right) sharedGameIdentities[maxOf(left, right)] = minOf(left, right)
            }
        }
        val canonicalIds = facts.records.values.associate { record ->
            val fallback = fallbackIdentities[record.workId]
            // Only for records with no fallback: every accepted alias must give the same canonical
            // identity; none or several yield null through singleOrNull.
            val aliasIdentity = if (fallback == null) {
                complete.getValue(record.workId).mapNotNull { alias ->
                    val identity = rowsUniqueWork(workCache, matcher, listOf(alias))
                    if (identity == null || key(alias) in gameExclusions[identity].orEmpty()) return@mapNotNull null
                    val shared = namesByKey[key(alias)].orEmpty().all { other ->
                        other == record.workId || fallbackIdentities[other]?.let(::canonical) == canonical(identity)
                    }
                    if (shared) canonical(identity) else null
                }.toSet().singleOrNull()
            } else null
            val identity = fallback ?: aliasIdentity
            // A fallback from names alone counts only when some localized name resolves uniquely
            // to it and is not excluded there.
            val work = if (identity != null && (identities[record.workId] != null || aliasIdentity != null ||
                    record.localized.values.any { key(it) !in gameExclusions[identity].orEmpty() && rowsUniqueWork(workCache, matcher, listOf(it)) == identity })
            ) "@work:legacy:" + canonical(identity) else "@work:catalog:" + record.workId
            record.workId to work
        }
        // Restricted aliases of each output row that none of its reviewed names cover.
        val rowExclusions = facts.records.values.groupBy { canonicalIds.getValue(it.workId) }.mapValues { (_, values) ->
            val named = values.flatMap { rowsNames(names, it) }.map(::key).toSet()
            values.flatMap { it.restrictedAliases }.map(::key).toSet() - named
        }
        // "@series" rows pass through unchanged. Other rows keep all original entries, including
        // the first, behind the new work key; "@subtitle:" is stripped before keying.
        val rewrittenLegacy = legacy.map { row ->
            if (row.firstOrNull() == "@series") return@map row
            val work = "@work:legacy:" + canonical(matcher.workKey(row.first()))
            listOf(work) + row.filter { key(it.removePrefix("@subtitle:")) !in rowExclusions[work].orEmpty() }
        }
        // Records that share a work key still produce separate rows with the same first entry.
        return rewrittenLegacy + facts.records.values.map { record ->
            val aliases = rowsNames(names, record)
            val work = canonicalIds.getValue(record.workId)
            listOf(work) + (aliases + matcher.workNames(aliases)).distinct().filter { key(it) !in rowExclusions[work].orEmpty() }
        }
    }

    /**
     * Characters 0x3400..0x9FFF are CJK ideographs. Each ideographic name gains every edition
     * suffix it does not already contain, unless the result is restricted. For example, "游戏" with
     * "Game Deluxe" gives "游戏 Deluxe" when isEditionSuffix accepts "Deluxe".
     */
    private fun rowsMixedEditionNames(matcher: LocalCoverNameMatcher, restricted: Set<String>, key: (String) -> String, record: ReviewedImportName): List<String> {
        // Edition suffixes found on non-CJK names are appended to CJK names that lack them.
        val editions = matcher.expand(record.localized.values.toList()).filterNot { it.any { character -> character.code in 0x3400..0x9FFF } }.map { it.substringAfterLast(' ') }.filter(ImportNameTextPolicy::isEditionSuffix).distinct()
        return record.localized.values.filter { it.any { character -> character.code in 0x3400..0x9FFF } }
            .flatMap { name -> editions.filterNot { name.contains(it, ignoreCase = true) }.map { "$name $it" } }.filterNot { key(it) in restricted }
    }

    private fun rowsNames(names: Map<String, List<String>>, record: ReviewedImportName) = names.getValue(record.workId)
    /**
     * Unions the cached complete-cover work keys of all values; empty input or more than one key
     * gives null.
     */
    private fun rowsUniqueWork(cache: HashMap<String, Set<String>>, matcher: LocalCoverNameMatcher, values: Collection<String>) = values.flatMap { cache.getOrPut(it) { matcher.completeCoverWorkKeys(it) } }.toSet().singleOrNull()

    /**
     * Keeps tags starting with "rev:" or "ver:" in the input's iteration order.
     */
    fun revisions(tags: Set<String>): Set<String> = tags.filterTo(linkedSetOf()) { it.startsWith("rev:") || it.startsWith("ver:") }

    fun withoutCredits(value: String, annotations: Set<String>, known: (String) -> Boolean): String {
        // Unknown or unannotated values still get bracket-by-bracket treatment; match ranges refer
        // to the original value.
        if (annotations.isEmpty() || known(value)) return value
        return brackets.replace(value) { match ->
            if (value.take(match.range.first).isBlank()) return@replace match.value
            val content = match.value.drop(1).dropLast(1).trim()
            // Lowercases only the candidate. A multi-word text also counts when each of its words
            // is an annotation, but a single unknown word never does.
            fun registered(value: String): Boolean {
                val lower = value.lowercase()
                if (lower in annotations) return true
                val words = value.split(Regex("""\s+""")).takeIf { it.size > 1 } ?: return false
                return words.all { it.lowercase() in annotations }
            }
            val credits = content.split('+', '&', '、', ',', '，').map { it.trim() }
            // Needs at least one credit that is exactly an annotation. Each credit must be
            // registered or clean to nothing, be non-empty, be at most 80 characters, and not be
            // an unexplained number; "a,,b" fails on the empty credit.
            val explained = credits.any { it.lowercase() in annotations } && credits.all {
                (registered(it) || NameOrganizationCatalog.clean("$WORK_PREFIX[$it]") == WORK_PREFIX) &&
                    it.isNotEmpty() && it.length <= 80 && !ImportNameTextPolicy.isUnexplainedNumber(it)
            }
            val after = value.substring(match.range.last + 1)
            // Needs several plain credits, known text before the bracket, at least one registered
            // credit, and at least two more bracket groups after it that together clean to
            // nothing.
            val explainedInvestor = credits.size > 1 && known(value.take(match.range.first).trim()) &&
                credits.any(::registered) &&
                credits.all { credit ->
                    credit.isNotEmpty() && credit.length <= 80 && credit.all { it.isLetterOrDigit() || it in " _.-" } &&
                        !known(credit) && !ImportNameTextPolicy.isUnexplainedNumber(credit)
                } &&
                brackets.findAll(after).count() >= 2 &&
                ImportNameTextPolicy.clean("$WORK_PREFIX$after", { false }, { false }) == WORK_PREFIX
            val version = creditVersion.matchEntire(content)?.takeIf { registered(it.groupValues[1]) }
            when {
                // Branches are checked in order, so known content or a qualifier keeps its bracket
                // even if it is also registered.
                known(content) || ImportNameTextPolicy.isContentQualifier(content) -> match.value
                explained || explainedInvestor || registered(content) -> " "
                // Takes the first non-empty of groups 2 to 4, so "(Studio_1.0)" becomes " v1.0 ".
                // Surrounding spaces are not collapsed here.
                version != null -> version.groupValues.drop(2).first { it.isNotEmpty() }.let { " v$it " }
                else -> match.value
            }
        }
    }
}
