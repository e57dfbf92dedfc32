/*
 * Builds a lookup of reviewed game works and uses it to decide the title an imported file should
 * get. The works come from reviewed records, alias rows, locale tables, reviewed import records
 * and product-code references, and import records can merge works they declare to be the same.
 * prepare is the central path: it cleans the file name, gathers complete-name owners from the
 * source, the cleaned name and structured subjects, and checks them against the exact reviewed
 * match for conflicts. Only after that does it consult the ROM recognizer, which it runs at most
 * once per call. organize, canConfirmSource and conflict are thin entry points over prepare and
 * the same evidence helpers. Every lookup goes through normalized keys cached per value; the cache
 * is shared while the constructor runs and becomes per-thread once init clears constructionKeys.
 */
package com.melravia.app

import java.text.Normalizer
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.text.Regex

/**
 * matchingText is applied to every value before normalization, and existingMatcher, when given, is
 * reused instead of building a matcher from aliasRows, locales and matchingText. Each references
 * pair is read as product code first, title second.
 */
class NameOrganizationIndex(
    records: Collection<ReviewedGameName>,
    aliasRows: List<List<String>>,
    private val locales: Map<String, Map<String, String>>,
    private val matchingText: (String) -> String,
    existingMatcher: LocalCoverNameMatcher? = null,
    importNames: ReviewedImportNames = ReviewedImportNames.EMPTY,
    references: List<Pair<String, String>> = emptyList(),
) {
    private val matcher = existingMatcher ?: LocalCoverNameMatcher(aliasRows, locales, matchingText)
    /**
     * raw keeps letters, digits and "+&!" from the normalized text; display is the matcher's work
     * key; comparison is display followed by the "+&!" characters of raw, so titles differing only
     * in those marks stay apart.
     */
    private data class Keys(val raw: String, val display: String, val comparison: String)
    /**
     * Non-null only while property initializers run; the init block sets it to null, and from then
     * on keys uses the per-thread map.
     */
    private var constructionKeys: MutableMap<String, Keys>? = mutableMapOf()
    private val textKeys = ThreadLocal.withInitial { mutableMapOf<String, Keys>() }
    private val annotations: Set<String> = importNames.importAnnotations
    private val progressCredits: Set<String> = importNames.translationProgressCredits

    // While the index is being built every key stays cached in one map; afterwards
    // each thread keeps a small cache that is cleared when it grows too large.
    private fun keys(value: String): Keys {
        val cache = constructionKeys ?: checkNotNull(textKeys.get())
        cache[value]?.let { return it }
        // If matchingText returns "Pokémon Red!" unchanged, NFKC and lowercasing give "pokémon
        // red!", and the filter drops the space, leaving "pokémonred!".
        val raw = Normalizer.normalize(matchingText(value), Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT).filter { it.isLetterOrDigit() || it in "+&!" }
        val display = matcher.workKey(value)
        // The comparison suffix keeps the marks in their order: a raw key "abc+d!" contributes
        // "+!" after the display key.
        val keys = Keys(raw, display, "$display${raw.filterNot(Char::isLetterOrDigit)}")
        // Values over 1024 characters are computed but never cached. After construction a thread's
        // map is emptied at 128 entries, so it stays bounded no matter how many sources pass
        // through.
        if (value.length <= 1024) {
            if (constructionKeys == null && cache.size >= 128) cache.clear()
            cache[value] = keys
        }
        return keys
    }
    private fun key(value: String) = keys(value).raw
    private fun displayKey(value: String) = keys(value).display
    private fun matchKey(value: String) = keys(value).comparison
    /**
     * Pairs the display key with only the "+&!" marks of the raw key, so Chinese edition
     * descriptions match editionPrefixIndex even where their raw keys differ in other respects.
     */
    private fun editionPrefixKey(value: String): Pair<String, String> {
        val keys = keys(value)
        return keys.display to keys.raw.filterNot(Char::isLetterOrDigit)
    }
    /**
     * names are every string that can point at the work; localized holds one title per locale;
     * completeNames maps a locale to comparison keys accepted as complete; verifiedNames holds
     * comparison keys taken from reviewed import records; memberIds are record ids folded in;
     * blockedLocales are locales the import records exclude; codes are four-character product
     * codes.
     */
    private data class Work(val id: String, val names: List<String>,
                            val localized: Map<String, String>,
                            val completeNames: Map<String, Set<String>>,
                            val verifiedNames: Set<String> = emptySet(),
                            val memberIds: Set<String> = emptySet(),
                            val blockedLocales: Set<String> = emptySet(),
                            val codes: Set<String> = emptySet())
    private val referenceNamesByCode = references.groupBy({ it.first }, { it.second })
    /**
     * Raw keys of restricted aliases never resolve to a work: owners, workFor, completeOwners and
     * every index built below skip them.
     */
    private val restrictedNames = importNames.importRecords.values
        .flatMap(ReviewedImportName::restrictedAliases).mapTo(hashSetOf(), ::key)
    private val works: List<Work> = run {
        // Records are grouped under the matcher's reviewed key for their localized titles, falling
        // back to each record's own workId, so differently named records of one work share a
        // group.
        val localizedByWork = records.groupBy { matcher.reviewedWorkKey(it.localized.values.toList()) ?: it.workId }
        val declaredLocalizedWorks = hashSetOf<String>()
        val works = localizedByWork.map { (workId, components) ->
            var members = components.flatMap { it.names() }.distinct()
            var localizedAliases = matcher.expand(members)
            // Per locale, the locales table wins; otherwise the records' titles are kept only when
            // they collapse to one display key. If two records give en titles with different
            // display keys and the table has no en entry, en is left out.
            var localized = components.flatMap { it.localized.entries }.groupBy({ it.key }, { it.value })
                .mapNotNull { (locale, names) ->
                    (locales[workId]?.get(locale) ?: names.distinctBy(::displayKey).singleOrNull())
                        ?.let { locale to it }
                }.toMap() + (locales[workId] ?: emptyMap())
            var aliases = (components.flatMap { it.localized.entries } + locales[workId]?.entries.orEmpty())
                .groupBy({ it.key }, { matchKey(it.value) }).mapValues { it.value.toSet() }
            // Only codes of exactly four characters count as product codes; others are ignored
            // here.
            var productCodes = components.map(ReviewedGameName::gameCode).filter { it.length == 4 }.toSet()
            // Import records whose workId equals a component record's id are folded in now, and
            // their ids are noted so the next loop does not fold them again.
            reviewed(declaredLocalizedWorks, Work(workId, localizedAliases, localized, aliases, memberIds = components.map(ReviewedGameName::workId).toSet(),
                codes = productCodes),
                components.mapNotNull { importNames.importRecords[it.workId] }.distinctBy(ReviewedImportName::workId))
        }.toMutableList()
        // A remaining import record joins the work its titles resolve to, or starts a new one.
        // When joining, the work's earlier import records are refolded together with it, because
        // reviewed replaces verifiedNames and blockedLocales rather than adding to them.
        importNames.importRecords.values.filter { it.workId !in declaredLocalizedWorks }.forEach {
            val workId = matcher.reviewedWorkKey(it.localized.values.toList()) ?: it.workId
            val index = works.indexOfFirst { work -> work.id == workId }
            if (index >= 0) works[index] = reviewed(declaredLocalizedWorks, works[index],
                (works[index].memberIds.mapNotNull(importNames.importRecords::get) + it).distinctBy(ReviewedImportName::workId))
            else works.add(reviewed(declaredLocalizedWorks, Work(workId,
                matcher.expand(it.completeAliases + it.localized.values), emptyMap(), emptyMap(), codes = emptySet()), listOf(it)))
        }
        // Alias rows of two or more entries that are not "@series" rows only add a placeholder
        // work when the matcher names a work that does not exist yet.
        aliasRows.filter { it.size >= 2 && it.first() != "@series" }.forEach { row ->
            val workId = matcher.reviewedWorkKey(row) ?: return@forEach
            if (works.none { it.id == workId }) works.add(Work(workId, row, locales[workId] ?: emptyMap(),
                locales[workId]?.mapValues { setOf(matchKey(it.value)) } ?: emptyMap(), codes = emptySet()))
        }
        // Union-find over works joined by reviewed same-work ids.
        val parent = IntArray(works.size) { it }
        fun root(index: Int): Int { var value = index; while (parent[value] != value) value = parent[value]; return value }
        // Maps every work id and member id to its work index; on a duplicate id, toMap keeps the
        // later index.
        val canonical = works.mapIndexed { index, work -> work.memberIds.plus(work.id).map { it to index } }.flatten().toMap()
        val authoritativeMerges = hashSetOf<Int>()
        importNames.importRecords.values.forEach { imported ->
            val first = canonical[imported.workId] ?: return@forEach
            imported.sameWorkIds.forEach { sameWork ->
                val second = canonical[sameWork] ?: return@forEach
                // The merge is refused when any locale blocked in either group already has a title
                // somewhere in the two groups. For example, a group blocking zh cannot join a
                // group that has a zh title.
                val components = works.indices.filter { root(it) == root(first) || root(it) == root(second) }.map(works::get)
                val blocked = components.flatMap(Work::blockedLocales)
                if (blocked.any { locale -> components.any { it.localized.containsKey(locale) } }) return@forEach
                // The second group's root is placed under the first's, and the first index is
                // remembered so it can become the merged work's anchor.
                parent[root(second)] = root(first)
                authoritativeMerges.add(first)
            }
        }
        // Each group of indices sharing a root becomes one work.
        works.indices.groupBy(::root).values.map { members ->
            if (members.size == 1) return@map works[members.single()]
            // The anchor is the first member that was a merge target, otherwise the lowest index.
            // Its id survives the copy, and its localized titles override those of the other
            // members.
            var anchor = works[members.firstOrNull(authoritativeMerges::contains) ?: members.first()]
            var components = members.map(works::get)
            var protected = components.flatMap(Work::blockedLocales).toSet()
            // Members are folded in index order, so for a locale outside the anchor, a later
            // member's title replaces an earlier one's; blocked locales are removed afterwards.
            var localized = (components.fold(emptyMap<String, String>()) { memory, work -> memory + work.localized } +
                anchor.localized).filterKeys { it !in protected }
            var aliases = components.flatMap { it.names + it.localized.values }.distinct()
            var completeAliases = components.flatMap { it.completeNames.entries }
                .groupBy({ it.key }, { it.value }).mapValues { it.value.flatten().toSet() }
            anchor.copy(names = aliases, localized = localized, completeNames = completeAliases,
                verifiedNames = components.flatMap(Work::verifiedNames).toSet(),
                memberIds = components.flatMap { it.memberIds + it.id }.toSet(),
                blockedLocales = protected, codes = components.flatMap(Work::codes).toSet())
        }.map { work ->
            // A work without an English title borrows the single reference title of its product codes.
            val english = if ("en" !in work.blockedLocales && work.localized["en"] == null)
                referenceTitleForCodes(work.codes) else null
            if (english == null) work
            else work.copy(names = (work.names + english).distinct(), localized = work.localized + ("en" to english),
                completeNames = work.completeNames + ("en" to (work.completeNames["en"].orEmpty() + matchKey(english))))
        }
    }
    private val worksById = works.associateBy(Work::id)
    /**
     * Resolves a record id to its merged work; if two works claim the same member id, the later
     * one wins.
     */
    private val worksByMember = works.flatMap { work -> work.memberIds.map { it to work } }.toMap()
    /**
     * Maps the raw key of each record alias and each alias-row entry to the works they declare.
     * completeOwners accepts an owner found here even when the value is not an approved title.
     */
    private val declaredAliasIndex = records.mapNotNull { record ->
        val work = worksByMember[record.workId] ?: return@mapNotNull null
        record.aliases.map { key(it) to work.id }
    }.flatten().plus(aliasRows.filter { it.size >= 2 && it.first() != "@series" }
        .mapNotNull { row -> matcher.reviewedWorkKey(row)?.takeIf(worksById::containsKey)?.let { id -> row.map { key(it) to id } } }.flatten())
        .groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }
    /**
     * Raw keys of every localized title; filename and index treat these as finished titles and do
     * not clean them.
     */
    private val completeTitles = works.flatMap { it.localized.values }.map(::key).toSet()
    /**
     * Upper length for a single part of a bilingual or edition name: the longest work name plus
     * 16, or 128 when there are no names.
     */
    private val maxBilingualPartLength =
        (works.flatMap { it.names }.maxOfOrNull(String::length) ?: 112) + 16
    /**
     * Each name is indexed under its raw key and the raw key of its cleaned form. A name whose raw
     * key is a complete title is indexed twice under the same key instead of being cleaned.
     */
    private val index = works.flatMap { work -> work.names
        .flatMap { name -> listOf(key(name), key(if (key(name) in completeTitles) name else GameNameAnnotationPolicy.clean(name))) }
        .filter { it.isNotEmpty() && it !in restrictedNames }
        .map { value -> value to work.id } }
        .groupToSets()
    // Fallback lookup for owners() when the raw key has no match.
    private val comparisonIndex = works.flatMap { work -> work.names.filterNot { key(it) in restrictedNames }
        .map { matchKey(it) to work.id } }.groupToSets()
    /**
     * Only Chinese titles are indexed here, under editionPrefixKey, skipping works that block
     * Chinese and titles that are restricted.
     */
    private val editionPrefixIndex = works.mapNotNull { work -> work.localized[UiLanguage.CHINESE.languageTag]
        ?.takeUnless { work.blockedLocales.contains(UiLanguage.CHINESE.languageTag) || key(it) in restrictedNames }
        ?.let { editionPrefixKey(it) to work.id } }.groupToSets()
    // Localized titles keyed by product code, with '!' removed from the title key.
    private val punctuationCodeIndex = works.flatMap { work -> work.codes.flatMap { code ->
        work.localized.values.map { Triple(code, key(it).replace("!", ""), work.id) } } }
        .groupBy({ it.first to it.second }, { it.third })
        .mapValues { it.value.toSet() }
    /**
     * Must follow every index initializer so that all keys computed while building share the
     * single construction map; later calls fall through to the per-thread maps.
     */
    init { constructionKeys = null }

    // Folds reviewed import records into a work and records their ids in done.
    private fun reviewed(done: MutableSet<String>, work: Work,
                         components: List<ReviewedImportName>): Work {
        // With no import records the work is returned unchanged and nothing is marked done.
        if (components.isEmpty()) return work
        done += components.map(ReviewedImportName::workId)
        // blockedLocales is replaced by the locales these records block, not added to the work's
        // existing set.
        val protected = components.flatMap(ReviewedImportName::blockedLocales).toSet()
        val languages = components.flatMap { it.localized.toList() }.groupBy({ it.first }, { it.second })
        // A locale present in the records drops the work's own title for it. The locale is
        // refilled only when the records agree on one display key, so two disagreeing en titles
        // leave the work without en.
        val localized = work.localized.filterKeys { it !in protected && it !in languages } +
            languages.mapNotNull { (language, values) -> values.distinctBy(::displayKey).singleOrNull()
                ?.takeUnless { language in protected }?.let { language to it } }.toMap()
        // verifiedNames is replaced by the comparison keys of the records' complete aliases and
        // localized titles that are not restricted.
        val exactLanguageAliases = components.flatMap { it.completeAliases + it.localized.values }.filterNot { value -> key(value) in restrictedNames }.map(::matchKey).toSet()
        val completeAliases = (work.names +
            components.flatMap { it.completeAliases + it.localized.values }).distinct()
        // Every locale already in completeNames or now in localized keeps its keys and gains the
        // comparison keys of the records' titles for that locale.
        val completeNames = (work.completeNames.keys + localized.keys).associateWith { language ->
            (work.completeNames[language].orEmpty() + components.mapNotNull {
                it.localized[language] ?: return@mapNotNull null }.map(::matchKey))
        }
        return work.copy(names = completeAliases, localized = localized,
            completeNames = completeNames, verifiedNames = exactLanguageAliases,
            memberIds = work.memberIds + components.map(ReviewedImportName::workId),
            blockedLocales = protected, codes = work.codes + components.flatMap(ReviewedImportName::productCodes)
        )
    }

    /**
     * The raw-key index is tried first; the comparison index is used only when the raw key is
     * absent. Either may return several owners, and callers decide what ambiguity means.
     */
    private fun owners(value: String): Set<String> =
        if (key(value) in restrictedNames) emptySet()
        else index[key(value)] ?: comparisonIndex[matchKey(value)].orEmpty()

    // Drops a leading catalogue number unless it is a year followed by a space.
    private fun withoutCollectionPrefix(source: String): String {
        // Examples: "2048 Tetris" keeps its prefix because 2048 lies in the year range and a space
        // and a letter follow it. "1999 - Tetris" and "0123 - Tetris" both become "Tetris", the
        // first because a dash follows and the second because 123 is outside the range.
        val prefix = source.takeWhile(Char::isDigit)
        val remainder = source.drop(prefix.length)
        val isDatePrefix = prefix.toIntOrNull() in 1900..2099 &&
            remainder.firstOrNull()?.isWhitespace() == true && remainder.trimStart().firstOrNull() !in listOf('-', '—', '–', '_')
        return if (isDatePrefix) source else source.replaceFirst(
            Regex("""^[0-9]{3,}[ _—–-]+"""), "")
    }

    /**
     * Produces the cleaned file name used as the fallback title and as the second evidence
     * candidate.
     */
    private fun filename(source: String): String {
        // A source that is already a complete title is returned untouched.
        if (key(source) in completeTitles) return source
        val prefix = source.takeWhile(Char::isDigit)
        val remainder = source.drop(prefix.length)
        val isDatePrefix = prefix.toIntOrNull() in 1900..2099 &&
            remainder.firstOrNull()?.isWhitespace() == true && remainder.trimStart().firstOrNull() !in listOf('-', '—', '–', '_')
        // Candidate endings are accepted only when they resolve to a work and, for a year prefix,
        // still start with that year, so cleaning cannot drop the year.
        val cleanedEnding = ImportNameTextPolicy.cleanForImport(source, { candidate ->
            (!isDatePrefix || candidate.startsWith(prefix)) && workFor(candidate) != null
        }, ::isConfirmedComplete, annotations)
        // A leading catalogue number is removed only when the cleaned name has no owner and
        // removing the number yields a name that resolves to a work.
        if (!isDatePrefix && owners(cleanedEnding).isEmpty()) {
            val stripped = withoutCollectionPrefix(cleanedEnding)
            if (stripped != cleanedEnding && workFor(stripped) != null) return stripped
        }
        return cleanedEnding
    }

    private fun workFor(value: String): Work? {
        // Text with replacement or control characters never resolves to a work.
        if (value.any { it == '\uFFFD' || Character.isISOControl(it) }) return null
        if (key(value) in restrictedNames) return null
        val owners = owners(value)
        // A name with several owners returns null at once; the bilingual and edition readings are
        // tried only when the name has no owner at all.
        if (owners.isNotEmpty()) return owners.singleOrNull()?.let(worksById::get)
        return bilingualWorkFor(value) ?: mixedEditionWorkFor(value)
    }
    /**
     * Reads names such as a Chinese title followed by an edition word.
     */
    private fun mixedEditionWorkFor(value: String): Work? {
        // Requires at least one Han character in 0x3400..0x9FFF and a length no greater than one
        // bilingual part.
        if (value.length > maxBilingualPartLength ||
            value.none { it.code in 0x3400..0x9FFF }) return null
        val split = value.indexOfLast(Char::isWhitespace)
        if (split < 1) return null
        val suffix = value.substring(split + 1)
        if (!ImportNameTextPolicy.isEditionSuffix(suffix)) return null
        val description = value.take(split).trimEnd()
        // The description is looked up directly first and then through editionPrefixIndex; exactly
        // one owner is required.
        val owner = owners(description).ifEmpty { editionPrefixIndex[editionPrefixKey(description)].orEmpty() }
            .singleOrNull() ?: return null
        val work = worksById[owner] ?: return null
        val english = work.localized["en"] ?: return null
        // The work's English title must end with the suffix: with raw keys "tetrisdx" and "dx",
        // for instance, the work is returned.
        return work.takeIf { key(english).endsWith(key(suffix)) }
    }
    /**
     * True only for a name with exactly one owner whose comparison key is verified or among that
     * work's complete names in any locale.
     */
    fun isConfirmedComplete(source: String): Boolean {
        if (source.any { it == '\uFFFD' || Character.isISOControl(it) }) return false
        val owner = owners(source).singleOrNull() ?: return false
        val work = worksById[owner] ?: return false
        return matchKey(source) in work.verifiedNames ||
            work.completeNames.any { (_, names) -> matchKey(source) in names }
    }
    // A source is confirmable when it, or the title organizing it produces
    // without a suggestion, is a confirmed complete name.
    fun canConfirmSource(source: String): Boolean {
        if (isConfirmedComplete(source)) return true
        // Over-long sources and sources needing rescue are not run through prepare.
        if (source.length > 1024 || ImportSourceNamePolicy.needsRescue(source)) return false
        val confirmable = prepare(source, null,
            ImportNameChoice(ImportNameMode.ORGANIZE, UiLanguage.ENGLISH))
        return confirmable.suggestion == null && isConfirmedComplete(confirmable.title)
    }
    private fun bilingualMatches(value: String): List<Pair<Work, Pair<String, String>>> {
        // With the default part length of 128 the whole value may have up to 264 characters.
        val maximumPartLength = maxBilingualPartLength * 2 + 8
        if (value.length > maximumPartLength) return emptyList()
        // Needs both a Han character and an ASCII letter, so purely Latin or purely Chinese names
        // never split.
        if (value.none { it.code in 0x3400..0x9FFF } ||
            value.none { it in 'a'..'z' || it in 'A'..'Z' }) return emptyList()
        return value.indices.mapNotNull { start ->
            if (start == 0 || !value[start].isWhitespace() && value[start] !in SEPARATORS) return@mapNotNull null
            val left = value.take(start).trimEnd()
            val right = value.substring(start).trim { it.isWhitespace() || it in SEPARATORS }.takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
            // A split counts only when both sides share exactly one owner, so "<Chinese title> The
            // Legend of Zelda" matches when each half names the same single work.
            owners(left).intersect(owners(right)).singleOrNull()?.let(worksById::get)?.let { it to (left to right) }
        }
    }
    private fun bilingualWorkFor(value: String) =
        bilingualMatches(value).map { it.first }.distinctBy(Work::id).singleOrNull()
    private fun bilingualParts(value: String, work: Work) =
        bilingualMatches(value).firstOrNull { it.first.id == work.id }?.second
    /**
     * Same test as isConfirmedComplete, but against a known work instead of the value's single
     * owner.
     */
    private fun approvedTitle(work: Work, value: String) =
        matchKey(value) in work.verifiedNames || work.completeNames.any { (_, names) -> matchKey(value) in names }

    // A note belongs to the work when it is an approved title of it or a
    // subtitle of at least two words and eight key characters of one of its
    // localized titles.
    private fun sameWorkNote(work: Work, value: String): Boolean {
        if (approvedTitle(work, value)) return true
        val valueKey = key(value)
        // Assuming matchingText leaves it unchanged, "Zelda: Link's Awakening" yields the subtitle
        // "Link's Awakening", with three words and the key "linksawakening" of 14 characters, so a
        // note with that key belongs to the work.
        return work.localized.values.any { title ->
            title.split(Regex("""[:：]| [—–-] """)).drop(1).any { subtitle ->
                subtitle.split(Regex("[^\\p{L}\\p{N}]+")).count(String::isNotEmpty) >= 2 &&
                    key(subtitle).length >= 8 && key(subtitle) == valueKey
            }
        }
    }

    /**
     * Owners for whom the value is an approved title or a declared alias. Failing that, it falls
     * back to bilingual splits whose two halves are both approved, and then to the edition
     * reading.
     */
    private fun completeOwners(value: String): Set<String> {
        if (value.isBlank() || value.any { it == '\uFFFD' || Character.isISOControl(it) } ||
            key(value) in restrictedNames) return emptySet()
        return owners(value).mapNotNull { owner ->
            worksById[owner]?.takeIf { work ->
                approvedTitle(work, value) || owner in declaredAliasIndex[key(value)].orEmpty()
            }?.id
        }.toSet().ifEmpty {
            bilingualMatches(value).filter { (work, parts) -> approvedTitle(work, parts.first) && approvedTitle(work, parts.second) }
                .map { it.first.id }.toSet().ifEmpty { mixedEditionWorkFor(value)?.id?.let { setOf(it) }.orEmpty() }
        }
    }
    // Returns the start of the bracket group that closes the string.
    private fun trailingGroupStart(value: String): Int? {
        var closing = value.lastOrNull() ?: return null
        // Only brackets of the same kind as the final character are counted; other bracket kinds
        // inside are ignored, and an unbalanced group returns null.
        val pair = CLOSING.indexOf(closing).takeIf { it >= 0 } ?: return null
        var depth = 0
        var index = value.lastIndex
        // For "Game (USA) (Rev 1)" the scan returns the index of the "(" before "Rev", so callers
        // trim to "Game (USA)".
        while (index >= 0) {
            if (value[index] == CLOSING[pair]) depth++
            if (value[index] == OPENING[pair] && --depth == 0) return index
            index--
        }
        return null
    }
    private fun boundedSource(source: String): String {
        if (source.length <= 1024) return source
        // Keeps the text before the first bracket left open within the limit;
        // a mismatched closing bracket or no open bracket yields an empty source.
        val bounded = source.take(1024)
        val opened = ArrayDeque<Pair<Int, Int>>()
        bounded.forEachIndexed { index, value ->
            val opening = OPENING.indexOf(value)
            val closing = CLOSING.indexOf(value)
            if (opening >= 0) opened.addLast(opening to index)
            else if (closing >= 0) {
                if (opened.lastOrNull()?.first != closing) return ""
                opened.removeLast()
            }
        }
        // If the 1024-character cut ends inside "Title (Europe) [b", the first still-open bracket
        // is "[", giving "Title (Europe)".
        return opened.firstOrNull()?.let { bounded.take(it.second).trimEnd() }.orEmpty()
    }
    /**
     * owners holds works the source names completely; conflictingTitles marks a source naming more
     * than one work; collectionMembers holds the works of a recognized collection.
     */
    private data class SourceEvidence(
        val owners: Set<String> = emptySet(),
        val conflictingTitles: Boolean = false,
        val collectionMembers: Set<String>? = null,
    )

    // Works of a "N games in 1" style collection; every member needs exactly one
    // complete owner and no two members may share one.
    private fun collectionMembers(value: String, validateCount: Boolean = true): Set<String>? {
        /**
         * "2 Games in 1 - Tetris + Dr. Mario" matches the prefix, and its body splits into two
         * members.
         */
        val prefix = COLLECTION_PREFIX.find(value) ?: return null
        val body = value.substring(prefix.range.last + 1)
        val members = body.split("+").map(String::trim)
        if (members.size !in 2..8 || members.any(String::isEmpty)) return null
        /**
         * The first non-empty count group, from either the English or the Chinese form, must equal
         * the member count when validateCount is set.
         */
        prefix.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.toIntOrNull()
            ?.takeIf { validateCount }?.let { if (it != members.size) return null }
        /**
         * Any member without exactly one complete owner rejects the whole collection, and so does
         * a repeated owner, which shrinks the set below the member count.
         */
        return members.map { member -> completeOwners(member).singleOrNull() ?: return null }
            .toSet().takeIf { it.size == members.size }
    }

    /**
     * Returns at the first evidence found: a complete title, then a collection, then two complete
     * titles of different works on either side of a separator. With none found it returns empty
     * evidence.
     */
    private fun sourceEvidence(source: String, stripped: String): SourceEvidence {
        val reduced = linkedSetOf<String>()
        for (candidate in listOf(source, stripped).distinct()) {
            // Strip trailing bracket groups one at a time until a complete title appears.
            var current = candidate.trim()
            // Bounds the loop at 513 group removals; it usually ends earlier when no trailing
            // group is left.
            for (attempt in 0 until 513) {
                completeOwners(current).let { ids ->
                    if (ids.isNotEmpty()) return SourceEvidence(ids,
                        collectionMembers = collectionMembers(current))
                }
                val bareCollection = withoutCollectionPrefix(current)
                if (bareCollection != current) completeOwners(bareCollection).takeIf(Set<String>::isNotEmpty)?.let { ids ->
                    return SourceEvidence(ids, collectionMembers = collectionMembers(bareCollection))
                }
                current = trailingGroupStart(current)?.let { start -> current.take(start).trimEnd() }
                    ?: break
            }
            // What remains after stripping every trailing group is kept for the structural checks
            // below.
            reduced.add(current)
        }
        reduced.forEach { candidate ->
            collectionMembers(candidate)?.let { return SourceEvidence(it, true, it) }
            collectionMembers(candidate, validateCount = false)?.let { return SourceEvidence(it, true) }
            // Complete titles of different works on both sides of a separator conflict.
            val cutPoints = candidate.indices.filter { index -> candidate[index] in SEPARATORS || candidate[index] in "+&" }.take(64)
            cutPoints.forEach { separator ->
                val left = candidate.take(separator).trim { it.isWhitespace() || it in SEPARATORS || it in "+&" }
                val leftOwners = completeOwners(left)
                val right = candidate.drop(separator + 1).trim { it.isWhitespace() || it in SEPARATORS || it in "+&" }
                val rightOwners = completeOwners(right)
                if (leftOwners.isNotEmpty() && rightOwners.isNotEmpty() && leftOwners.intersect(rightOwners).isEmpty()) {
                    return SourceEvidence(leftOwners + rightOwners, true,
                        collectionMembers(candidate))
                }
            }
        }
        return SourceEvidence()
    }

    /**
     * True when the source evidence contradicts the exact reviewed record, or names several works
     * with no exact record to excuse it.
     */
    private fun conflicts(evidence: SourceEvidence, exact: ReviewedGameName?): Boolean {
        val members = evidence.collectionMembers
        // A collection is not a conflict when one of the exact record's names, or its work's
        // names, parses to the same member set.
        if (exact != null && members != null &&
            (exact.names() + workForExact(exact)?.names.orEmpty()).any { collectionMembers(it) == members }) return false
        if (evidence.conflictingTitles) return true
        exact ?: return false
        // Example: if the exact record maps to work A and the source completely names only work B,
        // this is a conflict; with no complete owners it is not.
        return evidence.owners.isNotEmpty() && (workForExact(exact)?.id ?: exact.workId) !in evidence.owners
    }

    /**
     * Title offered to the user on a conflict: the chosen language, then English, then Chinese.
     */
    private fun suggestion(exact: ReviewedGameName?, choice: ImportNameChoice): String? =
        exact?.let { exactTitle(it, choice.language.languageTag) ?: exactTitle(it, UiLanguage.ENGLISH.languageTag)
            ?: exactTitle(it, UiLanguage.CHINESE.languageTag) }

    /**
     * Accepts either a merged work id or any member id; an unknown id yields an empty list.
     */
    internal fun confirmedCoverTitles(workId: String): List<String> =
        (worksById[workId] ?: worksByMember[workId])?.localized?.values?.distinct().orEmpty()

    // Uses the work's title in the chosen language; readable Chinese sources fall
    // back to Chinese, and a Chinese choice falls back to English.
    private fun finishConfirmed(
        work: Work,
        source: String,
        fallback: String,
        choice: ImportNameChoice,
        regional: Map<String, String>,
        basis: ImportNameBasis,
    ): PreparedImportName {
        // A blocked locale is never used, even when a regional title exists for it.
        val usable = fun(locale: String): String? =
            if (locale in work.blockedLocales) null else work.localized[locale] ?: regional[locale]
        // A readable Chinese source falls back only to Chinese; a Chinese choice otherwise falls
        // back to English; any other choice has no fallback.
        val title = usable(choice.language.languageTag)
            ?: if (readableChinese(source)) usable(UiLanguage.CHINESE.languageTag)
            else if (choice.language == UiLanguage.CHINESE) usable(UiLanguage.ENGLISH.languageTag)
            else null
        // Without a usable title the fallback name is kept, but the work stays confirmed.
        return PreparedImportName(
            title ?: fallback,
            null,
            if (title == null) ImportNameDecision.CONFIRMED_NO_LANGUAGE else ImportNameDecision.LIBRARY_TITLE,
            work.id,
            basis,
        )
    }

    fun prepare(
        source: String,
        exact: ReviewedGameName?,
        choice: ImportNameChoice,
        gameCode: String? = null,
        recognizeRom: () -> ResolvedGameWork? = { null },
    ): PreparedImportName {
        // KEEP leaves the name alone and only reports a suggestion when the source contradicts the
        // exact record.
        if (choice.mode == ImportNameMode.KEEP) {
            return PreparedImportName(source, conflict(source, exact, choice), ImportNameDecision.KEEP_SOURCE)
        }
        // Over-long sources are trusted only through the exact record, with evidence taken from
        // the bounded prefix.
        if (source.length > 1024) {
            if (exact == null) return PreparedImportName(source, null, ImportNameDecision.INPUT_LIMIT)
            val evidenceSource = boundedSource(source)
            if (conflicts(sourceEvidence(evidenceSource, evidenceSource), exact)) {
                return PreparedImportName(source, suggestion(exact, choice), ImportNameDecision.SOURCE_CONFLICT)
            }
            return finishConfirmed(exactWork(exact), source, source, choice, emptyMap(),
                ImportNameBasis.FILE_FINGERPRINT)
        }
        // Everything below works on sources of at most 1024 characters.
        val stripped = filename(source)
        // Complete source names remain stronger than structural interpretation.
        val strictSourceOwners = completeOwners(source)
        val strippedOwners = completeOwners(stripped)
        // Subjects are read from both the raw source and the source without its catalogue number,
        // with duplicates removed.
        val withoutPrefix = withoutCollectionPrefix(source)
        val subjects = (ImportNameTextPolicy.subjects(source) +
                if (withoutPrefix == source) emptyList<ImportNameTextPolicy.Subject>()
                else ImportNameTextPolicy.subjects(withoutPrefix))
            .distinctBy { it.title to it.notes }
        // The first structured subject whose title has a complete owner.
        val subject = subjects.firstOrNull { completeOwners(it.title).isNotEmpty() }
        val subjectOwners = subject?.let { completeOwners(it.title) } ?: emptySet()
        // A non-neutral note that is not part of the subject's work marks unknown content.
        val conflictingSourceNote = strictSourceOwners.isEmpty() && subject != null && subject.notes.any { note ->
            if (prepareNeutral(note, subject.notes)) return@any false
            if (subjectOwners.any { id -> worksById[id]?.let { sameWorkNote(it, note) } == true }) return@any false
            // A note with no complete owners passes the subset test, so it flags unknown content
            // only when it names two different works itself.
            !subjectOwners.containsAll(completeOwners(note)) || sourceEvidence(note, note).conflictingTitles
        }
        // Any conflict, or a conflicting note, skips all of the following and ends in
        // SOURCE_CONFLICT.
        if (!conflicts(sourceEvidence(source, stripped), exact) && !conflictingSourceNote) {
        // An exact reviewed record wins over every name-based reading.
        exact?.let { return finishConfirmed(exactWork(it), source, stripped, choice, emptyMap(),
            ImportNameBasis.FILE_FINGERPRINT) }

        // Read the cartridge at most once for this import.
        val resolved = lazy(LazyThreadSafetyMode.NONE, recognizeRom)
        // Complete owners of the raw source take precedence over those of the cleaned name.
        val ownerSet = strictSourceOwners.ifEmpty { strippedOwners }
        ownerSet.singleOrNull()?.let { id ->
            worksById[id]?.let {
                return prepareFinish(source, stripped, choice, gameCode, resolved, it,
                    ImportNameBasis.COMPLETE_NAME)
            }
        }
        // A subject owner that is missing, or whose notes protect the content, stops confirmation
        // and keeps the cleaned name.
        if (subject != null && subjectOwners.any { id ->
                val work = worksById[id]
                work == null || ImportNameTextPolicy.protectsContent(subject, annotations, progressCredits) {
                    sameWorkNote(work, it)
                }
            }) return PreparedImportName(stripped, null, ImportNameDecision.CONTENT_UNCONFIRMED)
        subjectOwners.singleOrNull()?.let { id ->
            worksById[id]?.let { return prepareFinish(source, stripped, choice, gameCode, resolved, it,
                ImportNameBasis.STRUCTURED_SUBJECT) }
        }
        // The ROM is consulted only when no complete owner was found.
        val candidateOwners = ownerSet.ifEmpty { subjectOwners }
        val recognized = if (candidateOwners.isEmpty() && !ImportSourceNamePolicy.needsRescue(source)) resolved.value else null
        val resolvedWork = recognized?.let { workForResolved(it) ?: referenceWork(it) }
        if (resolvedWork != null && candidateOwners.isEmpty() && !ImportSourceNamePolicy.needsRescue(source)) {
            // The ROM's work is accepted only when the source, the cleaned name or a subject title
            // matches one of its names by comparison key.
            val corroborating = (listOf(ImportNameTextPolicy.Subject(source, emptyList()),
                ImportNameTextPolicy.Subject(stripped, emptyList())) + subjects).firstOrNull { candidate ->
                key(candidate.title) !in restrictedNames &&
                    resolvedWork.names.any { matchKey(candidate.title) == matchKey(it) }
            }
            if (corroborating != null && !ImportNameTextPolicy.protectsContent(corroborating, annotations, progressCredits) { name ->
                    resolvedWork.names.any { matchKey(name) == matchKey(it) }
                }) {
                return prepareFinish(source, stripped, choice, gameCode, resolved, resolvedWork,
                    ImportNameBasis.CORROBORATED_ROM)
            }
        }
        // Several owners are allowed only when the source or cleaned name is a complete title of
        // each of them.
        if (ownerSet.size > 1 && ownerSet.all { owner ->
                worksById[owner]?.let { work -> setOf(matchKey(source), matchKey(stripped)).any { alias ->
                    alias in work.verifiedNames || work.completeNames.any { (_, names) -> alias in names } } } == true }) {
            val language = choice.language.languageTag
            val localized = ownerSet.map { worksById[it]?.localized?.get(language) }
            // Each owner must have a title in the chosen language, and all of them must share one
            // raw key, for that title to be shown.
            if (localized.all { it != null }) localized.filterNotNull().distinctBy(::key).singleOrNull()?.let {
                return PreparedImportName(it, null, ImportNameDecision.SHARED_DISPLAY)
            }
        }

        // Nothing confirmed a single work, so the cleaned name is kept.
        return PreparedImportName(stripped, null, ImportNameDecision.UNCONFIRMED)
        }
        // Keeps the source as it is and offers the exact record's title.
        return PreparedImportName(source, suggestion(exact, choice), ImportNameDecision.SOURCE_CONFLICT)
    }

    // Release descriptions, registered credits and translation progress notes
    // do not change which work a title names.
    private fun prepareNeutral(note: String, notes: List<String>) =
        ImportNameTextPolicy.isImportReleaseDescription(note) ||
            ImportNameTextPolicy.isKnownSubjectRelease(note) ||
            ImportNameTextPolicy.isRegisteredCredit(note, annotations) ||
            ImportNameTextPolicy.isTranslationProgress(note, notes, progressCredits)

    // Extra titles for a work missing the chosen language: its product code's
    // reference title, else the recognized ROM's titles when it is the same work.
    private fun prepareRegional(
        choice: ImportNameChoice,
        gameCode: String?,
        resolved: Lazy<ResolvedGameWork?>,
        work: Work,
    ): Map<String, String> {
        // Extra titles are looked up only when the work lacks the chosen language.
        val locale = choice.language.languageTag
        if (work.localized[locale] != null) return emptyMap()
        // A reference title is used only when the given game code belongs to the work, and it is
        // filed under English.
        referenceTitle(work, gameCode)?.let { return mapOf("en" to it) }
        // Reading resolved.value may run the ROM recognizer; its titles are used only if it
        // resolves to this same work.
        val header = resolved.value?.takeIf { workForResolved(it)?.id == work.id }
        return header?.localized.orEmpty()
    }

    private fun prepareFinish(
        source: String,
        stripped: String,
        choice: ImportNameChoice,
        gameCode: String?,
        resolved: Lazy<ResolvedGameWork?>,
        work: Work,
        basis: ImportNameBasis,
    ): PreparedImportName {
        // Regional titles fill gaps only; finishConfirmed still prefers the work's own titles.
        val regional = prepareRegional(choice, gameCode, resolved, work)
        return finishConfirmed(work, source, stripped, choice, regional, basis)
    }

    /**
     * An exact record without a known work still gets a work built from its own names and titles.
     * The work's titles override the record's, and blocked locales are removed.
     */
    private fun exactWork(exact: ReviewedGameName) = (workForExact(exact) ?: Work(exact.workId,
        exact.names(), emptyMap(), emptyMap())).let { work ->
            work.copy(localized = (exact.localized + work.localized).filterKeys { it !in work.blockedLocales })
    }

    /**
     * Runs prepare without an exact record, so the returned title is either confirmed or the
     * cleaned source.
     */
    fun organize(source: String, choice: ImportNameChoice): OrganizedGameName {
        if (choice.mode == ImportNameMode.KEEP) return OrganizedGameName(source)
        val prepared = prepare(source, null, choice)
        return OrganizedGameName(prepared.title, prepared.confirmedWorkId)
    }

    // Looks up by id, then by member id, then by a single work owning any of
    // the resolved names.
    private fun workForResolved(resolved: ResolvedGameWork): Work? {
        return worksById[resolved.id] ?: worksByMember[resolved.id] ?: resolved.names
            .mapNotNull(::workFor).distinctBy(Work::id).singleOrNull()
    }

    // Builds a work from a recognized ROM's checked English and Chinese titles.
    private fun referenceWork(resolved: ResolvedGameWork): Work? {
        // Only English and Chinese titles that pass checkedImportDisplayTitle are kept; a title
        // that throws is dropped.
        val display = resolved.localized.filterKeys { language -> language == UiLanguage.ENGLISH.languageTag
            || language == UiLanguage.CHINESE.languageTag }.mapNotNull { (language, value) ->
                runCatching { checkedImportDisplayTitle(value) }.getOrNull()?.let { language to it } }
            .toMap()
        if (display.isEmpty()) return null
        return Work(resolved.id, resolved.names, display,
            display.mapValues { setOf(matchKey(it.value)) }, memberIds = emptySet(),
            blockedLocales = emptySet(), codes = emptySet())
    }

    private fun referenceTitle(work: Work, gameCode: String?): String? {
        // Needs a game code that belongs to the work.
        if (gameCode == null || gameCode !in work.codes) return null
        return referenceTitleForCodes(listOf(gameCode))
    }

    // The single Latin reference title of the given product codes, if any.
    private fun referenceTitleForCodes(codes: Collection<String>): String? {
        if (codes.isEmpty()) return null
        return codes.flatMap { referenceNamesByCode[it].orEmpty() }
            .let(matcher::workNames)
            .filter { name -> name.any(Char::isLetter) && name.none { it.code in 0x3040..0x9FFF } }
            .mapNotNull { name -> runCatching { checkedImportDisplayTitle(name) }.getOrNull() }
            .distinctBy(::displayKey).singleOrNull()
    }

    /**
     * Returns a suggestion only for an exact record that the source contradicts.
     */
    fun conflict(source: String, exact: ReviewedGameName?, choice: ImportNameChoice): String? {
        exact ?: return null
        // Sources over 1024 characters are cut to the text before their first unclosed bracket.
        val bounded = boundedSource(source)
        if (conflicts(sourceEvidence(bounded, filename(bounded)), exact)) {
            return suggestion(exact, choice)
        }
        return null
    }
    /**
     * Tries member id, then the reviewed key of the record's titles or its own id, then the single
     * work its titles resolve to. Last comes the product-code index, keyed by the record's game
     * code and its title keys with "!" removed.
     */
    private fun workForExact(exact: ReviewedGameName): Work? =
        worksByMember[exact.workId] ?: worksById[exact.localized.values.toList().let(matcher::reviewedWorkKey) ?: exact.workId]
            ?: exact.localized.values.mapNotNull(::workFor).distinctBy(Work::id).singleOrNull()
            ?: exact.localized.values.flatMap { title ->
                punctuationCodeIndex[exact.gameCode to key(title).replace("!", "")].orEmpty()
            }.distinct().singleOrNull()?.let(worksById::get)
    private fun exactTitle(exact: ReviewedGameName, language: String): String? {
        val work = workForExact(exact)
        // A locale the work blocks yields no title, even if the record itself has one.
        if (work != null && language in work.blockedLocales) return null
        return work?.localized?.get(language) ?: exact.localized[language]
    }

    // Han characters without kana read as Chinese unless the source needs rescue.
    private fun readableChinese(value: String) = value.any { it.code in 0x3400..0x9FFF } &&
        value.none { it.code in 0x3040..0x30FF } && !ImportSourceNamePolicy.needsRescue(value)

    companion object {
        // OPENING and CLOSING pair up by position, so each opening bracket's index selects its
        // matching closing bracket.
        private const val OPENING = "[(（【〔"
        private const val CLOSING = "])）】〕"
        private const val SEPARATORS = "—–-|/（）()[]:：·"

        // Allows an optional catalogue number, then one of four collection forms, then at least
        // one separator before the member list.
        private val COLLECTION_PREFIX =
            Regex("""(?i)^(?:[0-9]{3,}[ _—–-]+)?(?:([0-9]+)\s+games?\s+in\s+1|(?:游戏|遊戲)([0-9]+)合1|combo\s+pack|double\s+pack)[ _—–:-]+""")

        // Groups pairs by key, keeping a set of the values for each key.
        private fun <K, V> List<Pair<K, V>>.groupToSets() = groupBy({ it.first },
            { it.second }).mapValues { it.value.toSet() }
    }
}
