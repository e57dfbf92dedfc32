/*
 * Matches cover-image file names to library targets by way of a table of alias rows, each of which
 * ties several names to one canonical work key. The constructor turns the rows into name-to-work,
 * work-to-names and series indexes, and builds a subtitle book from names marked as subtitles.
 * Each `decide` or `batch` call builds a TitleIndex over the given targets, which parses every
 * target name once and files the targets under literal, numbered-remainder and qualified-label
 * keys. `decide` then parses the source names, narrows them to candidate works, looks up targets
 * and drops those with conflicting editions, revisions or modifiers. It ranks the survivors by
 * region and edition preference. Every comparison goes through `key`, so names meet only when
 * their keys are equal.
 */
package com.melravia.app

import java.io.Reader
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * aliasRows feed every index built in init. localizedWorks is looked up by canonical work key.
 * matchingText rewrites each string before it is keyed. coverAnnotations goes to credit stripping.
 * The defaults give no locales, identity text and no annotations.
 */
class LocalCoverNameMatcher @JvmOverloads constructor(
    aliasRows: List<List<String>>,
    private val localizedWorks: Map<String, Map<String, String>> = emptyMap(),
    private val matchingText: (String) -> String = { it },
    private val coverAnnotations: Set<String> = emptySet()
) {
    // Name key to the canonical work keys whose rows contain that name. A name listed under two
    // works maps to both, and callers that need one work then see an ambiguous set.
    private val aliases = LinkedHashMap<String, MutableSet<String>>()
    // Canonical work key to the keys of all names listed for it. Repeated rows for the same work
    // add to the set.
    private val workNames = LinkedHashMap<String, MutableSet<String>>()
    // Canonical work key to the raw names of its row, with subtitle markers removed. A later row
    // for the same work replaces this list, while coverWorkValues keeps adding to its own.
    private val workValues = LinkedHashMap<String, List<String>>()
    // Canonical work key to every raw name from all rows of that work, duplicates included, in row
    // order.
    private val coverWorkValues = LinkedHashMap<String, MutableList<String>>()
    // Memo for coverTitleEcho, keyed by the echo text, so each suffix scans workNames only once
    // per matcher.
    private val coverEchoWorks = ConcurrentHashMap<String, Set<String>>()
    // Keys of names from "@series" rows. usableKey rejects these, so a series name never counts as
    // a lookup key on its own.
    private val seriesNames = HashSet<String>()
    private val subtitleBook: CoverSubtitleBook

    // Runs before subtitleBook is assigned. decorative collects subtitle names so that they can be
    // resolved after all rows are indexed.
    init {
        val decorative = mutableSetOf<String>()
        // Rows with fewer than two cells are skipped entirely, so a lone name never becomes a
        // work.
        aliasRows.filter { it.size >= 2 }.forEach { row ->
            if (row.first() == "@series") {
                // A series row adds only series keys. It creates no work and no aliases, and the
                // return moves on to the next row.
                seriesNames.addAll(row.drop(1).map(::key))
                return@forEach
            }
            // The canonical key is the key of the first cell, and that holds even when the cell
            // carries the "@work:" marker.
            val canonical = key(row.first())
            // For a "@work:" row the first cell is only a label and is dropped from the names. In
            // any other row the first cell is itself one of the work's names.
            val locale = row.first().startsWith("@work:")
            workValues[canonical] = row.drop(if (locale) 1 else 0).map { name ->
                if (name.startsWith(SUBTITLE_PREFIX)) {
                    // Subtitle-marked names are stored without their marker and remembered as
                    // decorative for the subtitle book.
                    name.removePrefix(SUBTITLE_PREFIX).also { decorative += it }
                } else name
            }
            coverWorkValues.getOrPut(canonical) { mutableListOf() }
                .addAll(workValues.getValue(canonical))
            // Every name of the row is indexed both ways, name key to work and work to name key,
            // so works() and workNames agree.
            workValues.getValue(canonical).forEach { name ->
                val value = key(name)
                aliases.getOrPut(value) { mutableSetOf() }.add(canonical)
                workNames.getOrPut(canonical) { mutableSetOf() }.add(value)
            }
        }
        // Each decorative suffix maps to its work's names only when the suffix resolves to exactly
        // one work and its key is not a series name. For example, a suffix listed under two
        // different works gives two works, so singleOrNull drops it.
        val releaseVariants = decorative.mapNotNull { suffix ->
            val work = works(suffix).singleOrNull() ?: return@mapNotNull null
            val names = coverWorkValues[work] ?: return@mapNotNull null
            val safeNames = if (key(suffix) in seriesNames) null else names
            safeNames?.let { suffix to it.distinct() }
        }.toMap()
        // Assigned last, because works() needs the alias index filled by the loop above.
        subtitleBook = CoverSubtitleBook(releaseVariants)
    }
    // matchingText is applied before the shared key folding, so both the alias table and the
    // queries are keyed the same way.
    private fun key(value: String) = Companion.key(matchingText(value))
    fun workKey(value: String) = key(value)

    // Result of name parsing. title is the remaining name text, regions and edition are collected
    // evidence tags, and uncertain marks notes that could not be explained.
    private data class Parsed(
        val title: String, val regions: Set<String>, val uncertain: Boolean,
        val edition: Set<String>
    )
    // Exposes the raw work-key lookup for one name, with no parsing applied.
    internal fun completeCoverWorkKeys(value: String) = works(value)

    private fun parse(raw: String): Parsed = parse(raw, false)

    // mergeCoverParts selects the cover-oriented evidence extractor. parseCoverEvidence passes
    // true and the one-argument parse passes false.
    private fun parse(raw: String, mergeCoverParts: Boolean): Parsed {
        // Only the last path segment is kept, whether the separator is / or \. NFKC folds
        // compatibility forms before any matching.
        val source = Normalizer.normalize(raw.substringAfterLast('/').substringAfterLast('\\'), Normalizer.Form.NFKC).trim()
        var base = source
        // Up to four listed extensions are stripped from the end. For example, "x.png.zip" becomes
        // "x", because both "zip" and "png" are in EXTENSIONS.
        repeat(4) { if (base.substringAfterLast('.', "").lowercase(Locale.ROOT) in EXTENSIONS) base = base.substringBeforeLast('.') }
        base = LEADING_LABEL.replaceFirst(base, "")
        val cover = if (mergeCoverParts) CoverFileEvidence.extractForCover(base) else CoverFileEvidence.extract(base)
        base = cover.title
        // uncertain starts as whether the text contains a MODIFIED match. A BRACKETS note below
        // can also set it.
        var uncertain = MODIFIED.containsMatchIn(base)
        val regions = cover.regions.toMutableSet()
        val edition = cover.tags.toMutableSet()
        // Each match loses its first and last character and is split on comma, slash and plus. A
        // note made only of regions adds regions, and a note made only of languages adds
        // "supports:" tags. A revision or role note is simply removed. Any other note is kept in
        // the title and marks the parse uncertain.
        base = BRACKETS.replace(base) { match ->
            val inside = match.value.drop(1).dropLast(1).trim().lowercase(Locale.ROOT)
            val tokens = inside.split(',', '/', '+').map(String::trim)
            when {
                tokens.all { it in REGIONS } -> regions += tokens.map { REGIONS.getValue(it) }
                tokens.all { it in LANGUAGES } -> edition += tokens.map { "supports:$it" }
                !inside.matches(REVISION) && inside !in ROLES -> {
                    uncertain = true
                    return@replace match.value
                }
            }
            " "
        }
        // A trailing revision such as "v1.2" or "rev 2" is replaced by a space, so the title may
        // end in whitespace.
        base = REVISION_SUFFIX.replace(base.trimEnd(), " ")
        return Parsed(base, regions, uncertain, edition)
    }

    // Does the same file-name cleanup as parse, giving the last path segment with NFKC and
    // extensions stripped, but removes no label and extracts no evidence.
    private fun coverTitle(raw: String): String {
        var base = Normalizer.normalize(raw.substringAfterLast('/').substringAfterLast('\\'), Normalizer.Form.NFKC).trim()
        repeat(4) { if (base.substringAfterLast('.', "").lowercase(Locale.ROOT) in EXTENSIONS) base = base.substringBeforeLast('.') }
        return base
    }

    // Tries readings from the most literal to the most rewritten and returns the first one that
    // works. The order is the whole name, then the label-free or ordinal-free name, then title
    // prefixes, then credit fields, then a group tag, and last the cleaned colon forms.
    private fun parseCover(raw: String, isLibraryTitle: (String) -> Boolean = { false }): Parsed {
        val base = coverTitle(raw)
        // A name that is itself an alias and has no MODIFIED match is taken literally, which keeps
        // its regions but drops all edition tags.
        if (works(base).isNotEmpty() && !MODIFIED.containsMatchIn(base)) return reviewedCoverTitle(base)
        val unlabeled = LEADING_LABEL.replaceFirst(base, "")
        val prefix = numberedTitle(unlabeled)
        // An explicit ordinal such as a leading "01" is dropped only when the text after it is a
        // reviewed name. Otherwise the label-free text is used.
        val collectionTitle = if (prefix?.explicitOrdinal == true && works(prefix.remainder).isNotEmpty()) prefix.remainder else unlabeled
        if (works(collectionTitle).isNotEmpty() && !MODIFIED.containsMatchIn(collectionTitle)) {
            return reviewedCoverTitle(collectionTitle)
        }
        // The predicate lets credit stripping keep pieces that are themselves reviewed names.
        val withoutCredits = CoverNameFacts.withoutCredits(collectionTitle, coverAnnotations) { works(it).isNotEmpty() }
        // Prefixes ending at a separator, longest first, that can anchor the title.
        val prefixAnchors = withoutCredits.indices.reversed()
            .filter { withoutCredits[it] in "" }
            .mapNotNull { end ->
                val candidate = withoutCredits.take(end + 1)
                // Prefixes with a modifier or content variant cannot anchor. A prefix that is not
                // reviewed must also survive note normalization and cleaning unchanged.
                if (MODIFIED.containsMatchIn(candidate) ||
                    hasCoverContentVariant(candidate)) return@mapNotNull null
                val reviewed = reviewedCoverName(candidate)
                if (reviewed == null &&
                    NameOrganizationCatalog.clean(normalizeCoverNotes(candidate, isLibraryTitle)) != candidate) {
                    return@mapNotNull null
                }
                end to reviewed
            }
        // The notes after an anchor are accepted only when they carry no title text of their own.
        // Their regions and edition are then merged into the prefix's parse.
        prefixAnchors.forEach { (end, reviewedPrefix) ->
            val notes = withoutCredits.substring(end + 1)
            if (notes.isBlank() || hasCoverContentVariant(notes)) return@forEach
            // Putting COVER_TITLE_ANCHOR in front lets the notes parse as if they followed a
            // title. If cleaning or parsing leaves only that constant, the notes held nothing
            // else.
            val anchor = normalizeCoverNotes(COVER_TITLE_ANCHOR + notes, isLibraryTitle)
            val parsedNotes = parseCoverEvidence(anchor)
            if (NameOrganizationCatalog.clean(anchor) != COVER_TITLE_ANCHOR &&
                (parsedNotes.uncertain || parsedNotes.title.trim() != COVER_TITLE_ANCHOR)) return@forEach
            val parsedTitle = parseCoverEvidence(withoutCredits.take(end + 1))
            // A reviewed prefix is kept literally. An unreviewed prefix whose parse is uncertain
            // keeps its raw text as the title and is marked certain, because the prefix already
            // passed the cleaning test.
            val parsedPrefix = reviewedPrefix?.let(::reviewedCoverTitle)
                ?: if (parsedTitle.uncertain) parsedTitle.copy(
                    title = withoutCredits.take(end + 1), uncertain = false
                ) else parsedTitle
            return parsedPrefix.copy(
                regions = parsedPrefix.regions + parsedNotes.regions,
                edition = parsedPrefix.edition + parsedNotes.edition
            )
        }
        val normalizedWithoutCredits = normalizeCoverNotes(withoutCredits, isLibraryTitle)
        // Credit fields are searched only when a front, cover, boxart or collection word occurs.
        // Otherwise the list stays empty and this step is skipped.
        val kipiTitleFields = if (COVER_CREDIT_HINT.containsMatchIn(normalizedWithoutCredits)) {
            CoverFileEvidence.titles(
                normalizedWithoutCredits,
                { reviewedCoverName(it) != null },
                { credit ->
                    key(credit) in seriesNames ||
                        CoverFileEvidence.hasTitleInCredit(credit) {
                            reviewedCoverName(it) != null
                        }
                }
            )
        } else emptyList()
        // Only one single field title that is a reviewed name ends the search. Several fields, or
        // an unreviewed one, fall through.
        kipiTitleFields.singleOrNull()?.let { fieldTitle ->
            reviewedCoverName(fieldTitle)?.let { return reviewedCoverTitle(it) }
        }
        val withoutDecimalRepairs = normalizedWithoutCredits.replace(COVER_DECIMAL_REPAIR, " ")
        // The edition is rebuilt from the raw parse. Language tags that normalization removed stay
        // removed only when the normalized parse still reads as a generic translation.
        val noTranslationParsed = parseCoverEvidence(normalizedWithoutCredits)
        val rawParsed = parseCoverEvidence(withoutCredits)
        val removedLanguages = rawParsed.copy(
            edition = if (CoverFileEvidence.genericTranslation(noTranslationParsed.edition)) {
                rawParsed.edition - (
                    CoverFileEvidence.languageTags(rawParsed.edition) -
                        noTranslationParsed.edition
                    )
            } else rawParsed.edition
        )
        // The final parse uses the text with decimal repairs blanked, plus the regions and edition
        // recovered above.
        val parsed = parseCoverEvidence(withoutDecimalRepairs).copy(
            regions = parseCoverEvidence(withoutDecimalRepairs).regions + removedLanguages.regions,
            edition = parseCoverEvidence(withoutDecimalRepairs).edition + removedLanguages.edition
        )
        // An empty title falls back to the title named by a group tag.
        parsed.edition.firstOrNull { it.startsWith("group:") }?.substringAfter(':')
            ?.takeIf { parsed.title.isBlank() }
            ?.let { fieldTitle ->
                val fieldParsed =
                    if (works(fieldTitle).isNotEmpty()) reviewedCoverTitle(fieldTitle)
                    else parseCoverEvidence(fieldTitle)
                // The group's title replaces the blank one, and the group tag naming that title is
                // removed so it is not counted as edition evidence.
                return fieldParsed.copy(
                    regions = parsed.regions,
                    edition = withoutTitleGroup(parsed.edition, fieldTitle)
                )
            }
        // A content variant such as a hack or demo is returned as parsed. It skips the colon
        // cleanup that could otherwise match it to a reviewed work.
        if (hasCoverContentVariant(withoutDecimalRepairs)) {
            return parsed
        }
        // Both the cleaned full text and the cleaned title are tried as reviewed names, in that
        // order, and the first reviewed form wins.
        val withoutColons = NameOrganizationCatalog.clean(withoutDecimalRepairs)
        val colonTitles = listOf(
            withoutColons,
            NameOrganizationCatalog.clean(parsed.title)
        ).flatMap { listOfNotNull(reviewedCoverName(it)) }
        val colonTitle = colonTitles.firstOrNull()
        // The cleaned form replaces the parse when it reaches a reviewed name, when the parse was
        // uncertain or blank, or when cleaning made the text shorter than the parsed title.
        if (colonTitle != null || parsed.uncertain ||
            parsed.title.isBlank() || withoutColons.length < parsed.title.length) {
            val titleParse = colonTitle?.let(::reviewedCoverTitle) ?: parseCoverEvidence(withoutColons)
            val topLevelLabels = withoutTitleGroup(parsed.edition, titleParse.title)
            return titleParse.copy(
                regions = parsed.regions + titleParse.regions,
                edition = topLevelLabels + titleParse.edition
            )
        }
        return parsed
    }

    // Translation-progress notes are blanked first, so a translation note alone never counts as a
    // content variant. The rest is searched for words such as hack, remake, mod, demo or beta.
    private fun hasCoverContentVariant(note: String) =
        COVER_CONTENT_VARIANT.containsMatchIn(note.replace(COVER_BRACKETS) { bracket ->
            if (COVER_TRANSLATION_PROGRESS.matches(bracket.value.drop(1).dropLast(1).trim())) " " else bracket.value
        })

    // Rewrites note groups in five passes: content notes, translation versions, post-title labels,
    // language codes, and then a final choice between the last two results. Each pass works on the
    // previous pass's output. The positions that protect reviewed titles, however, are measured on
    // the original input.
    private fun normalizeCoverNotes(input: String, isLibraryTitle: (String) -> Boolean = { false }): String {
        // Brackets up to the last one that completes a reviewed title are kept as they are.
        val firstTitleEnd = COVER_BRACKETS.findAll(input)
            .filter { works(input.take(it.range.last + 1)).isNotEmpty() }
            .lastOrNull()?.range?.last ?: -1
        // Each match is stripped of its first and last character. A note that repeats the single
        // work named by the text before it is blanked. Notes carrying tags, modifiers or content
        // qualifiers are kept, and notes that clean away entirely after the anchor are blanked.
        val withoutContentBrackets = COVER_BRACKETS.replace(input) { m ->
            val content = m.value.drop(1).dropLast(1).trim()
            val tags = CoverFileEvidence.extractForCover(content).tags
            val reviewedPrefix = works(input.take(m.range.first).trim())
            val reviewedReference = reviewedPrefix.singleOrNull()?.let { work ->
                works(content) == setOf(work) || coverTitleEcho(content) == setOf(work)
            } == true
            when {
                m.range.last <= firstTitleEnd -> m.value
                reviewedReference -> " "
                tags.isNotEmpty() || MODIFIED.containsMatchIn(content) ||
                    ImportNameTextPolicy.isContentQualifier(content) -> m.value
                ImportNameTextPolicy.clean(
                    COVER_TITLE_ANCHOR + m.value,
                    { false },
                    { false }
                ) == COVER_TITLE_ANCHOR -> " "
                else -> m.value
            }
        }
        // A translation-version match is kept when the text up to and including it is a reviewed
        // or library title, either directly or after an ordinal. Otherwise it is replaced by its
        // first capture group and a space, or kept whole when that group is missing.
        val withoutTranslationVersions = withoutContentBrackets.replace(COVER_TRANSLATION_VERSION) { match ->
            val before = withoutContentBrackets.take(match.range.last + 1).trimEnd()
            val reviewedBefore = reviewedCoverName(before) != null ||
                isLibraryTitle(before) ||
                numberedTitle(before)?.let { prefix ->
                    reviewedCoverName(prefix.remainder) != null ||
                        prefix.explicitOrdinal && isLibraryTitle(prefix.remainder)
                } == true
            if (reviewedBefore) match.value else match.groupValues.getOrNull(1)?.let { "$it " } ?: match.value
        }
        // Region and date brackets up to the last reviewed title are kept; later ones are dropped.
        val firstEvidenceEnd = if (
            COVER_EXTRA_REGION.containsMatchIn(input) || COVER_DATE.containsMatchIn(input)) {
            COVER_BRACKETS.findAll(input)
                .filter { reviewedCoverName(input.take(it.range.last + 1)) != null }
                .lastOrNull()?.range?.last ?: -1
        } else -1
        // Capacity, repair and technical-repair notes become spaces and dual-script notes vanish.
        // Region and date notes are dropped only after the last reviewed title. Colon notes, ASCII
        // or full-width, are dropped when they clean away to nothing.
        val withoutPostTitleLabels = withoutTranslationVersions.replace(COVER_BRACKETS) { match ->
            val content = match.value.drop(1).dropLast(1).trim()
            when {
                COVER_CAPACITY.matches(content) -> " "
                COVER_EXTRA_REGION.matches(content) ||
                    isCoverDate(content, input) ->
                    if (match.range.last > firstEvidenceEnd) " " else match.value
                (':' in content || '：' in content) &&
                    NameOrganizationCatalog.clean(COVER_TITLE_ANCHOR + match.value) ==
                    COVER_TITLE_ANCHOR -> " "
                COVER_TRANSLATION_PROGRESS.matches(content) ->
                    if (content.contains("English", ignoreCase = true)) " English translation " else ""
                COVER_REPAIR.matches(content) -> " "
                COVER_TECHNICAL_REPAIR.matches(content) -> " "
                COVER_DUAL_SCRIPT.matches(content) -> ""
                // Revision notes are unwrapped to plain text instead of being dropped, so the
                // revision still reaches parsing.
                COVER_REVISION.matches(content) -> " " + content + " "
                else -> match.value
            }
        }
        // A note made only of language codes is blanked.
        val withoutCodes = withoutPostTitleLabels.replace(COVER_BRACKETS) { match ->
            val tokens = match.value.drop(1).dropLast(1).lowercase(Locale.ROOT)
                .split(',', '/', '+').map(String::trim)
            if (tokens.isEmpty() || tokens.all { it in COVER_LANGUAGE_CODES }) " " else match.value
        }
        // Language-code brackets are only dropped when the result still reads as a generic translation.
        return if (CoverFileEvidence.genericTranslation(parseCoverEvidence(withoutCodes).edition)) {
            withoutCodes
        } else withoutPostTitleLabels
    }

    private fun withoutCoverRevision(tags: Set<String>) =
        tags.filter { !it.startsWith("") && !it.startsWith("") }.toSet()

    // Works whose names end with the note's key, for long lowercase alphanumeric notes.
    private fun coverTitleEcho(note: String): Set<String> {
        // The echo is the letter-and-digit part of the note's key, before the ':' that starts the
        // number list.
        val echo = key(note).substringBefore(':')
        // Short or non-alphanumeric echoes return nothing. isDigit accepts any Unicode digit, not
        // only ASCII.
        if (echo.length < 7 || !echo.all { it in 'a'..'z' || it.isDigit() }) return emptySet()
        // Works match when any of their name keys ends with the echo. The result is cached per
        // echo, including empty results.
        return coverEchoWorks.getOrPut(echo) {
            workNames.filterValues { names -> names.any { it.substringBefore(':').endsWith(echo) } }.keys.toSet()
        }
    }

    // Parses with the cover-part extractor. This is the variant used throughout cover-name
    // handling.
    private fun parseCoverEvidence(raw: String) = parse(raw, true)

    // Removes only the "group:" tags whose value keys the same as the title. Other groups stay.
    private fun withoutTitleGroup(tags: Set<String>, title: String) =
        tags.filterNot { it.startsWith("group:") && key(it.substringAfter(':')) == key(title) }.toSet()

    // Returns the first form that is an alias, trying the name as given, then without its leading
    // label, then without its list number. The form is returned, not its work.
    private fun reviewedCoverName(value: String): String? {
        val unlabeled = LEADING_LABEL.replaceFirst(value, "")
        listOfNotNull(value, unlabeled, numberedTitle(unlabeled)?.remainder).forEach {
            if (works(it).isNotEmpty()) return it
        }
        return null
    }

    // Treats the title as exact. It is certain, keeps its text unchanged and its regions, and
    // carries no edition tags.
    private fun reviewedCoverTitle(title: String) =
        parseCoverEvidence(title).copy(title = title, uncertain = false, edition = emptySet())

    // Returns an empty set for unknown keys, so callers can test isNotEmpty without null checks.
    private fun works(value: String) = aliases[key(value)] ?: emptySet()
    // Names that resolve to no work are ignored rather than emptying the result. For example, the
    // sets {a,b}, {} and {b} give {b}.
    private fun commonWorks(names: List<String>) = names.map(::works)
        .filter(Set<String>::isNotEmpty).reduceOrNull { left, right -> left intersect right }.orEmpty()

    /**
     * Adds the reviewed names of the single work the names resolve to. Returns names
     * unchanged when they do not resolve to exactly one work.
     */
    fun expand(names: List<String>): List<String> {
        // Uncertain parses take no part in the resolution. The work must be the same for every
        // remaining title that resolves, so two different works return the input unchanged.
        val titleParses = names.map(::parse).filterNot(Parsed::uncertain)
        val resolved = titleParses.flatMap { works(it.title) }.distinct().singleOrNull() ?: return names
        // The original names come first and the work's row names follow, with duplicates removed.
        return (names + workValues[resolved].orEmpty()).distinct()
    }

    /** Titles of the names that parse without uncertainty. */
    fun workNames(names: List<String>) =
        names.map(::parse).filterNot(Parsed::uncertain).map(Parsed::title).distinct()

    // Returns null when the certain titles resolve to no work or to more than one.
    fun reviewedWorkKey(names: List<String>) =
        names.map(::parse).filterNot(Parsed::uncertain)
            .flatMap { works(it.title) }.distinct().singleOrNull()

    /** Localized titles of the single work the names resolve to. */
    fun reviewedLocales(names: List<String>): Map<String, String> =
        reviewedWorkKey(names)?.let(localizedWorks::get).orEmpty()

    // remainder is the text after a list number. explicitOrdinal tells whether the number was
    // written so plainly that it is certainly a list number.
    private data class NumberedTitle(val remainder: String, val explicitOrdinal: Boolean)
    // Index over one batch of targets. Its maps are filled once in init and only read afterwards,
    // except the parse cache. confirmations maps target ids to confirmations, and targets listed
    // in contentRejected are never confirmed.
    private inner class TitleIndex(
        games: List<LocalCoverTarget>,
        private val confirmations: Map<String, CoverWorkConfirmation> = emptyMap(),
        private val contentRejected: Set<String> = emptySet()
    ) {
        private val targets = games
        // Keys of literal labels, verified names and whole-work names, mapped to the targets that
        // carry them.
        private val full = mutableMapOf<String, MutableList<LocalCoverTarget>>()
        // Keys of remainders left after a verified list number, mapped to targets. lookup uses
        // these only when there is no exact hit.
        private val unnumbered = mutableMapOf<String, MutableList<LocalCoverTarget>>()
        // Keys of remainders after an implicit list number that no name of the target confirmed.
        private val unverifiedOrdinals = mutableSetOf<String>()
        // Target id to the union of edition tags from all of its parsed names.
        private val editions = mutableMapOf<String, Set<String>>()
        // Key to the ids of targets whose names parsed doubtfully or with unsafe notes.
        // hasUnresolvedVersion then keeps those targets out of unconfirmed matches.
        private val unresolvedVersions = mutableMapOf<String, MutableSet<String>>()
        // Label keys trusted as exact titles.
        private val literalLabels = mutableSetOf<String>()
        // Labels that contain a content variant. lookup and literalTitle check these first, so
        // such a label still finds its own target.
        private val qualifiedLabels = mutableMapOf<String, MutableList<LocalCoverTarget>>()
        // Cache for parseName, keyed by the raw string.
        private val parsedNames = HashMap<String, Parsed>()
        // Labels and names of all targets after file-name cleanup, used to recognise library
        // titles while parsing notes.
        private val literalLibraryTitles = games.flatMap { listOf(it.label) + it.names }
            .map { coverTitle(it) }.distinct()
        private val literalLibraryKeys = literalLibraryTitles.map(::key).toSet()
        // A variant ending in a dotted number is dropped when only its text before that number is reviewed.
        private val libraryTitles = literalLibraryTitles.flatMap { title ->
            listOf(coverTitle(title), NameOrganizationCatalog.clean(coverTitle(title)),
                CoverFileEvidence.extractForCover(coverTitle(title)).title)
        }.filter { variant ->
            val numericTail = variant.takeLastWhile { ch -> ch.isDigit() || ch == '.' }
            // For example, "Foo 2.1" is dropped as a variant when only "Foo" is reviewed and "Foo
            // 2.1" is neither a literal key nor reviewed itself.
            key(variant) in literalLibraryKeys || reviewedCoverName(variant) != null ||
                '.' !in numericTail ||
                reviewedCoverName(variant.dropLast(numericTail.length).trimEnd()) == null
        }.map(::key).toSet()

        init {
            games.forEach { game ->
                val names = (listOf(game.label) + game.names).distinct()
                // Only targets without a work id also get titles from their name segments.
                val parsedNames = names.map(::parseName) +
                    if (game.workId == null) names.flatMap(::componentTitles) else emptyList()
                val labelTitle = coverTitle(game.label)
                val labelKey = key(labelTitle)
                // The label key's text before ':', with trailing digits removed. A target whose
                // label key extends this text counts as another member of the same series.
                val coarseTitleKey = labelKey.substringBefore(':').trimEnd(Char::isDigit)
                if (hasCoverContentVariant(labelTitle)) {
                    qualifiedLabels.getOrPut(labelKey) { mutableListOf() } += game
                }
                // A bare series label is not a literal title when its names point at a work
                // or another target's label extends it.
                val singleWorkRootCollection = game.workId == null && labelKey in seriesNames &&
                    works(labelTitle).isEmpty() && (
                        parsedNames.any { !it.uncertain && key(it.title) != labelKey && works(it.title).isNotEmpty() } ||
                            games.any { other -> other.id != game.id &&
                            (game.workId == null || other.workId != game.workId) &&
                            key(coverTitle(other.label)).substringBefore(':').let { otherKey ->
                            otherKey.length > coarseTitleKey.length && otherKey.startsWith(coarseTitleKey)
                        } } )
                // A label becomes literal only when it is not a root series collection, has no
                // modifier or content variant, and its key text has at least two characters. Key
                // text that is only digits, or a word such as img or scan followed by digits, is
                // never literal.
                if (!singleWorkRootCollection && !MODIFIED.containsMatchIn(labelTitle) &&
                    !hasCoverContentVariant(labelTitle) &&
                    labelKey.substringBefore(':').length >= 2 && GARBAGE.matches(labelKey.substringBefore(':')).not()) {
                    literalLabels += key(labelTitle)
                    full.getOrPut(key(labelTitle)) { mutableListOf() }.add(game)
                }
                val gameEditions = parsedNames.flatMap(Parsed::edition).toSet()
                editions[game.id] = gameEditions
                // A first name that is certain and plain lets the other names skip version
                // tracking, unless they are tentative or carry unsafe numbers.
                val withheldFirst = parsedNames.firstOrNull()?.takeIf {
                    !it.uncertain && it.title.isNotBlank() && !hasCoverContentVariant(it.title)
                }
                // Keeps the names that need version tracking. A name drops out when it is covered
                // by a plain first name, or when it parses certainly and is reviewed or free of
                // unexplained numbers and non-public references.
                val ordinaryNames = names.mapIndexedNotNull { index, source ->
                    val parsed = parsedNames[index]
                    val withoutLabels = LEADING_LABEL.replaceFirst(coverTitle(source), "")
                    // An unexplained number inside a note, unless it reads as a date, makes a name
                    // unsafe.
                    val hasUnsafeEvidence = COVER_BRACKETS.findAll(withoutLabels).any { match ->
                        match.value.drop(1).dropLast(1).split(*charArrayOf()).any { token ->
                            ImportNameTextPolicy.isUnexplainedNumber(token.trim()) &&
                                !isCoverDate(token.trim(), withoutLabels)
                        }
                    }
                    // A note in the parsed title that does not clean away counts as a non-public
                    // reference.
                    val hasNonPublicReference = COVER_BRACKETS.findAll(parsed.title).any { match ->
                        NameOrganizationCatalog.clean(COVER_TITLE_ANCHOR + match.value) != COVER_TITLE_ANCHOR
                    }
                    val tentative = hasCoverContentVariant(withoutLabels) || COVER_BRACKETS.findAll(parsed.title).any {
                        ImportNameTextPolicy.isContentQualifier(it.value.drop(1).dropLast(1))
                    } || (parsed.uncertain && MODIFIED.containsMatchIn(parsed.title))
                    when {
                        index > 0 && withheldFirst != null &&
                            !tentative && !hasUnsafeEvidence -> null
                        !parsed.uncertain && (works(withoutLabels).isNotEmpty() ||
                            !hasUnsafeEvidence && (!hasNonPublicReference ||
                                works(parsed.title).isNotEmpty())) -> null
                        else -> parsed
                    }
                }
                ordinaryNames.forEach { parsed ->
                    val title = COVER_BRACKETS.replace(parsed.title, " ").substringBeforeModifier().trim()
                    if (title.isNotEmpty()) {
                        val verifiedTitle = verifiedRemainder(title) ?: title
                        (listOf(key(verifiedTitle)) +
                            works(verifiedTitle).flatMap { workNames[it].orEmpty() }).filter(::usableKey)
                            .forEach { unresolvedVersions.getOrPut(it) { mutableSetOf() }.add(game.id) }
                    }
                }
                // Confirmed titles count as verified names alongside the certain parses.
                val verifiedNames = parsedNames.filterNot(Parsed::uncertain).map(Parsed::title) +
                    confirmations[game.id]?.titles.orEmpty()
                val numberedRemainders = verifiedNames.mapNotNull(::verifiedRemainder)
                verifiedNames.forEach { title ->
                    val ordinal = numberedTitle(title)
                    // An implicit list number whose remainder is not verified by any name is
                    // recorded, so decide can report a conflict rather than a miss.
                    if (ordinal != null && !ordinal.explicitOrdinal && ordinal.remainder !in numberedRemainders) {
                        unverifiedOrdinals += key(ordinal.remainder)
                    }
                }
                // All names of a work are indexed only when the verified names share exactly one
                // work. Otherwise only the names' own keys are indexed.
                val verifiedWork = commonWorks(verifiedNames).takeIf { it.size == 1 }.orEmpty()
                (verifiedNames.map(::key) + verifiedWork.flatMap { workNames[it].orEmpty() }).filter(::usableKey).distinct()
                    .forEach { full.getOrPut(it) { mutableListOf() }.add(game) }
                val numberedWork = commonWorks(numberedRemainders).takeIf { it.size == 1 }.orEmpty()
                (numberedRemainders.map(::key) + numberedWork.flatMap { workNames[it].orEmpty() }).filter(::usableKey).distinct()
                    .forEach { unnumbered.getOrPut(it) { mutableListOf() }.add(game) }
            }
        }

        // Memoized cover parsing that treats any batch library title as a known title when
        // normalizing notes.
        fun parseName(raw: String): Parsed = parsedNames.getOrPut(raw) {
            parseCover(raw) { key(it) in libraryTitles }
        }

        // Splits a multi-part name into segments and returns the segments that name one work. It
        // returns nothing when the name already resolves as a whole, or when the segments resolve
        // to no work or to several works.
        private fun componentTitles(raw: String): List<Parsed> {
            val title = coverTitle(raw)
            if ('_' !in title || MODIFIED.containsMatchIn(title) ||
                hasCoverContentVariant(title) || works(parseName(raw).title).isNotEmpty()) return emptyList()

            val segments = title.split(*charArrayOf()).map(String::trim).filter(String::isNotBlank)
            val parsedSegments = segments.map(::parseName)
            val componentWorks = parsedSegments.filterNot(Parsed::uncertain).flatMap { works(it.title) }.toSet()
            if (componentWorks.size != 1) return emptyList()
            // Series names are excluded here, so a series segment can only be leading context.
            val matches = parsedSegments.indices.filter { index ->
                !parsedSegments[index].uncertain &&
                    key(parsedSegments[index].title) !in seriesNames &&
                    works(parsedSegments[index].title) == componentWorks
            }
            if (matches.isEmpty()) return emptyList()
            val unclaimed = parsedSegments.indices.filterNot(matches::contains)
            // Other segments may only be a series name before the work or a localized collection tag after it.
            if (!unclaimed.all { index ->
                    (index < matches.first() &&
                        !parsedSegments[index].uncertain &&
                        key(parsedSegments[index].title) in seriesNames) ||
                        (index > matches.last() &&
                            COVER_LOCALIZED_COLLECTION.matches(segments[index]))
                }) return emptyList()
            return matches.map(parsedSegments::get)
        }

        // Returns null when the title itself is reviewed or has no list number. The remainder
        // counts only when the ordinal is explicit or the remainder is reviewed.
        private fun verifiedRemainder(title: String): String? {
            if (works(title).isNotEmpty()) return null
            val prefix = numberedTitle(title) ?: return null
            return prefix.remainder.takeIf { prefix.explicitOrdinal || works(it).isNotEmpty() }
        }

        // A title that is itself known or indexed gives its own works, which may be empty when it
        // is only indexed. Otherwise the works of its verified remainder are used.
        fun knownWorks(title: String) = works(title).takeIf { it.isNotEmpty() || key(title) in full }
            ?: verifiedRemainder(title)?.let(::works).orEmpty()
        fun sourceTitle(title: String): String {
            val clean = title.trimEnd()
            // Known titles are returned trimmed, including those known through a verified
            // remainder. Only unknown ones lose a suffix, so "Foo - Cover" becomes "Foo".
            if (key(clean) in full || knownWorks(clean).isNotEmpty()) return clean
            verifiedRemainder(clean)?.takeIf { key(it) in full }?.let { return clean }
            return clean.replace(COVER_SUFFIX, "")
        }

        /** Adds the targets that share a work with the matches, directly or through a confirmation. */
        fun includeKnownWorkCopies(matches: List<LocalCoverTarget>): List<LocalCoverTarget> {
            // Copies are found through proven work ids and through confirmation work ids
            // separately. The result keeps the matches first and removes duplicates by id.
            val provenWorks = matches.mapNotNull { it.workId }.toSet()
            val confirmedWorks = matches.mapNotNull { confirmations[it.id]?.workId }.toSet()
            return (matches + targets.filter { (it.workId != null && it.workId in provenWorks) ||
                confirmations[it.id]?.workId?.let { work -> work in confirmedWorks } == true }).distinctBy { it.id }
        }

        fun hasUnverifiedOrdinal(title: String) = key(title) in unverifiedOrdinals

        // The order matters. Qualified labels are checked before the modifier test, so a
        // content-variant label can still match itself exactly.
        fun literalTitle(title: String): String? = when {
            key(title) in qualifiedLabels -> title
            MODIFIED.containsMatchIn(title) || hasCoverContentVariant(title) -> null
            key(title) in full -> title
            else -> numberedTitle(title)?.takeIf { numbered ->
                numbered.explicitOrdinal && key(numbered.remainder) in full
            }?.remainder
        }

        fun editionOf(game: LocalCoverTarget) = editions[game.id].orEmpty()

        // Empty sets never contradict. A confirmation contradicts when its works share none with
        // the source or the label. The label's works contradict when they share none with the
        // source or the target's work names.
        fun contradictsWork(game: LocalCoverTarget, source: Set<String>): Boolean {
            val label = works(parseName(game.label).title)
            val confirmedWorks = confirmations[game.id]?.titles.orEmpty().flatMap(::works).toSet()
            if (confirmedWorks.isNotEmpty() && ((source.isNotEmpty() && source.intersect(confirmedWorks).isEmpty()) ||
                label.isNotEmpty() && label.intersect(confirmedWorks).isEmpty())) return true
            val targetNames = game.workNames.flatMap(::works).toSet()
            return label.isNotEmpty() && ((source.isNotEmpty() && source.intersect(label).isEmpty()) ||
                targetNames.isNotEmpty() && targetNames.intersect(label).isEmpty())
        }

        fun confirmedMatch(game: LocalCoverTarget, source: List<String>): Boolean {
            // Rejected targets and targets with an unexplained, non-date number note are never
            // confirmed. A confirmation, when present, decides alone.
            if (game.id in contentRejected) return false
            (listOf(game.label) + game.names).any { source ->
                COVER_BRACKETS.findAll(coverTitle(source)).any { match ->
                    val content = match.value.drop(1).dropLast(1).trim()
                    ImportNameTextPolicy.isUnexplainedNumber(content) &&
                        !isCoverDate(content, source)
                }
            }.let { if (it) return false }
            confirmations[game.id]?.let { confirmation ->
                return source.any { sourceTitle ->
                    confirmation.titles.any { reviewedTitle ->
                        key(sourceTitle) == key(reviewedTitle) ||
                            works(sourceTitle).singleOrNull()?.let { works(reviewedTitle) == setOf(it) } == true
                    }
                }
            }
            // Without a confirmation, the label must parse certainly to a non-blank title with no
            // unsafe modifier. The check below must also find no unexplained-number or
            // unreleased-content note.
            val labelTitle = parseName(game.label).takeUnless { it.uncertain }?.title ?: return false
            if (labelTitle.isBlank() || hasUnsafeModifier(game, source)) return false
            val labeledTarget = (listOf(game.label) + game.names).any { source ->
                COVER_BRACKETS.findAll(LEADING_LABEL.replaceFirst(coverTitle(source), ""))
                    .any { match ->
                        val content = match.value.drop(1).dropLast(1).trim()
                        ImportNameTextPolicy.isUnexplainedNumber(content) &&
                            !isCoverDate(content, source) ||
                        ImportNameTextPolicy.isContentQualifier(content) &&
                            !ImportNameTextPolicy.isReleaseDescription(content)
                    }
            }
            if (labeledTarget) return false
            // A source matches when its key equals the label's key or when both resolve to the
            // same single work.
            return source.any { sourceTitle ->
                key(sourceTitle) == key(labelTitle) ||
                    works(sourceTitle).singleOrNull()?.let { works(labelTitle) == setOf(it) } == true
            }.also { exact ->
                // A series title only confirms a target whose label is itself a literal title.
                if (exact && key(labelTitle) in seriesNames && key(coverTitle(game.label)) !in literalLabels) return false
            }
        }

        // A qualified value is a content variant that is not a reviewed name. With none on either
        // side, only a modified, uncertain target name is unsafe. A target-only variant is unsafe,
        // and each source variant must equal some target title by key.
        fun hasUnsafeModifier(game: LocalCoverTarget, sources: List<String>): Boolean {
            fun qualified(value: String) = hasCoverContentVariant(value) && works(value).isEmpty()
            val targetTitles = (listOf(game.label) + game.names).map(::coverTitle)
            val sourceTags = sources.filter(::qualified)
            val targetTags = targetTitles.filter(::qualified)
            if (sourceTags.isEmpty() && targetTags.isEmpty()) {
                return targetTitles.any {
                    parseName(it).let { parsed -> parsed.uncertain && MODIFIED.containsMatchIn(parsed.title) }
                }
            }
            if (sourceTags.isEmpty()) return true
            return sourceTags.any { tag -> targetTitles.isEmpty() || targetTitles.none { title -> key(title) == key(tag) } }
        }

        /** Usable keys, without those whose title prefixes a longer title with unrelated candidates. */
        fun ocrKeys(): Set<String> {
            // Terms are keyed by their text before ':'. When several terms share that text,
            // associateBy keeps only the last one's candidates, meaning its work keys and target
            // ids.
            val terms = (full.keys + unnumbered.keys + aliases.keys).filter(::usableKey)
            val grouped = terms.associateBy { it.substringBefore(':') }.mapValues { (_, term) ->
                aliases[term].orEmpty() + full[term].orEmpty().map(LocalCoverTarget::id) +
                    unnumbered[term].orEmpty().map(LocalCoverTarget::id)
            }
            // For example, when "mario" and "mariokart" are both grouped keys with disjoint
            // candidates, "mario" becomes ambiguous and every term whose text is "mario" is
            // removed.
            val ambiguousPrefixes = grouped.flatMap { (value, candidates) ->
                (2 until value.length).mapNotNull { value.take(it).takeIf { prefix ->
                    grouped[prefix]?.any(candidates::contains) == false
                } }
            }.toSet()
            return terms.filterNotTo(HashSet()) { it.substringBefore(':') in ambiguousPrefixes }
        }

        // Checks the verified remainder's key when there is one, and otherwise the title's own
        // key.
        fun hasUnresolvedVersion(title: String, targetId: String) =
            verifiedRemainder(title).let {
                unresolvedVersions[key(it ?: title)].orEmpty().contains(targetId)
            }

        // An unusable key is recognizable only as a series name that is a literal label or names a
        // single work. Other titles must be indexed, or start with a digit and resolve.
        private fun recognizable(title: String): Boolean {
            val value = key(title)
            if (!usableKey(value)) return value in seriesNames &&
                (value in literalLabels || works(title).singleOrNull() != null)
            return value in full || value in unnumbered || value in aliases ||
                (title.trimStart().firstOrNull()?.isDigit() == true &&
                    (knownWorks(title).isNotEmpty() || lookup(title).isNotEmpty()))
        }

        // Splits a cleaned source title into credited titles, treating recognizable pieces and
        // series names as title text.
        fun sourceTitles(title: String): List<String> {
            val source = sourceTitle(title)
            return CoverFileEvidence.titles(
                source,
                ::recognizable,
                { key(it) in seriesNames || CoverFileEvidence.hasTitleInCredit(it, ::recognizable) }
            )
        }

        // Tries qualified labels, then series handling, then literal keys, then numbered
        // remainders. Only the series and remainder paths remove duplicate ids. The recursion
        // below reaches the series branch, so it ends after one step.
        fun lookup(title: String): List<LocalCoverTarget> {
            qualifiedLabels[key(title)]?.let { return it.distinctBy(LocalCoverTarget::id) }
            if (key(title) in seriesNames) {
                if (key(title) in literalLabels) {
                    return full[key(title)].orEmpty().distinctBy(LocalCoverTarget::id)
                }
                // A series name that names one work gives every target filed under that work's
                // usable names.
                works(title).singleOrNull()?.let { work ->
                    workNames[work].orEmpty().filter(::usableKey).flatMap { full[it].orEmpty() }
                        .distinctBy(LocalCoverTarget::id).takeIf(List<LocalCoverTarget>::isNotEmpty)?.let { return it }
                }
                // Targets with a name extending the series key, accepted only when they share one work.
                val seriesKey = key(title).substringBefore(':')
                val roots = targets.filter { target ->
                    target.names.any { source ->
                        val parsed = parseName(source)
                        val local = key(parsed.title).substringBefore(':')
                        !parsed.uncertain && local.length >= seriesKey.length &&
                            local.startsWith(seriesKey)
                    }
                }
                // Targets that extend the series are accepted only when all of them have work ids,
                // all extend it through their work names too, and all share a single work id.
                return roots.takeIf {
                    it.isNotEmpty() && it.all { root -> root.workId != null } &&
                        it.all { root -> root.workNames.any {
                            key(parseName(it).title).substringBefore(':').let { local ->
                                local.length > seriesKey.length && local.startsWith(seriesKey)
                            }
                        } } &&
                        it.mapNotNull { root -> root.workId }.distinct().size == 1
                } ?: emptyList()
            }
            if (!usableKey(key(title))) return emptyList()
            val prefix = numberedTitle(title)
            val remainder = prefix?.remainder?.let(::key)
            if (remainder != null && remainder in seriesNames && prefix != null &&
                verifiedRemainder(title) != null) {
                return lookup(prefix.remainder)
            }
            // A list-number remainder with an unusable key blocks the lookup instead of falling
            // back to the whole title.
            if (remainder != null && !usableKey(remainder)) return emptyList()
            full[key(title)]?.let { return it }
            return buildList {
                addAll(unnumbered[key(title)].orEmpty())
                // A verified remainder adds its literal targets, and an explicit ordinal also adds
                // the remainder's unnumbered targets.
                if (prefix != null && remainder != null && verifiedRemainder(title) != null) {
                    addAll(full[remainder].orEmpty())
                    if (prefix.explicitOrdinal) addAll(unnumbered[remainder].orEmpty())
                }
            }.distinctBy(LocalCoverTarget::id)
        }
    }
    // Names starting with "007", or with a year from 1900 to 2099 such as "1999 Title", never
    // count as numbered. The number is explicit when it starts with '0', contains a non-digit, or
    // is followed by 《, 「 or 『.
    private fun numberedTitle(title: String): NumberedTitle? {
        val clean = title.trimStart()
        if (clean.startsWith("007")) return null
        val beginsWithYear = clean.takeWhile(Char::isDigit).toIntOrNull()?.let { it in 1900..2099 } == true
        if (beginsWithYear) return null
        val match = LIST_NUMBER.find(clean) ?: return null
        val remainder = clean.substring(match.range.last + 1)
        val startsNewTitle = remainder.firstOrNull() in listOf('《', '「', '『')
        return NumberedTitle(remainder, match.value.startsWith('0') || !match.value.all(Char::isDigit) || startsNewTitle)
    }

    // A key is usable when its text before ':' has at least two characters and it is neither a
    // series name nor GARBAGE text.
    private fun usableKey(k: String) =
        k.substringBefore(':').length >= 2 && k !in seriesNames && !GARBAGE.matches(k.substringBefore(':'))

    // A COVER_DATE note counts unless its digits are unexplained. Otherwise a six-digit note is
    // read as YYMMDD in the 2000s, but only when the context carries revision tags. An impossible
    // value such as month 13 throws, and runCatching turns that into false.
    private fun isCoverDate(note: String, context: String) =
        if (COVER_DATE.matches(note)) !ImportNameTextPolicy.isUnexplainedNumber(note.filter(Char::isDigit))
        else note.length == 6 && note.all(Char::isDigit) &&
            CoverNameFacts.revisions(CoverFileEvidence.extractForCover(context).tags).isNotEmpty() &&
            runCatching {
                LocalDate.of(2000 + note.take(2).toInt(), note.substring(2, 4).toInt(),
                    note.takeLast(2).toInt())
            }.isSuccess

    // Builds a fresh index with no confirmations or rejections for this one decision.
    fun decide(sourceNames: List<String>, games: List<LocalCoverTarget>): LocalCoverNameDecision =
        decide(sourceNames, TitleIndex(games))

    private fun decide(sourceNames: List<String>, index: TitleIndex): LocalCoverNameDecision {
        // Each source name may give several credited titles. A literal title replaces the parsed
        // text, clears uncertainty and, when it is reviewed, filters revision tags from the
        // edition.
        val parsed = sourceNames.map(index::parseName).flatMap {
            index.sourceTitles(it.title).map { source ->
                val literal = index.literalTitle(source)
                it.copy(title = literal ?: source,
                    uncertain = it.uncertain && (literal == null),
                    edition = if (it.uncertain && literal != null &&
                            works(literal).isNotEmpty()
                        ) withoutCoverRevision(it.edition) else it.edition)
            }
        }
        // A single uncertain title stops the decision as NAME_UNCLEAR, with the third argument
        // true.
        if (parsed.any(Parsed::uncertain)) return LocalCoverNameDecision(
            null, LocalCoverReason.NAME_UNCLEAR, true
        )
        // Titles whose keys are shorter than three characters give no work or lookup evidence.
        val strongTitles = parsed.filterNot(Parsed::uncertain).filter { key(it.title).length >= 3 }
        val workSets = strongTitles.map { index.knownWorks(it.title) }.filter(Set<String>::isNotEmpty)
        // Titles that name different works give an empty intersection, which is a CONFLICT. More
        // than one shared work is also a CONFLICT, with the flag set.
        val candidateWork = workSets.reduceOrNull { left, right -> left intersect right }.orEmpty()
        if (workSets.isNotEmpty() && candidateWork.isEmpty()) return LocalCoverNameDecision(
            null, LocalCoverReason.CONFLICT
        )
        if (candidateWork.size > 1) return LocalCoverNameDecision(
            null, LocalCoverReason.CONFLICT, true
        )
        val comparableEditions = strongTitles.flatMap(Parsed::edition).toSet()
        if (CoverFileEvidence.conflicting(comparableEditions)) return LocalCoverNameDecision(
            null, LocalCoverReason.CONFLICT
        )
        // Revisions are read from the raw source names, not from the parses, so notes that
        // normalization removed still count.
        val comparableRevision = sourceNames.flatMap {
            CoverNameFacts.revisions(CoverFileEvidence.extractForCover(coverTitle(it)).tags)
        }.toSet()
        val exactSets = strongTitles.map { index.lookup(it.title) }.filter(List<LocalCoverTarget>::isNotEmpty)
        val exactMatches = exactSets.flatten().distinctBy(LocalCoverTarget::id)
        val singleWork = exactMatches.isNotEmpty() && exactMatches.all { target -> target.workId != null } &&
            exactMatches.map { target -> target.workId }.distinct().size == 1
        // Several lookups that share no target conflict, unless all their targets belong to one
        // work.
        if (exactSets.size > 1 &&
            exactSets.map { set -> set.map(LocalCoverTarget::id).toSet() }
                .reduce { left, right -> left intersect right }.isEmpty() && !singleWork) {
            return LocalCoverNameDecision(null, LocalCoverReason.CONFLICT)
        }
        // Same-work copies are added, then targets whose work names resolve entirely outside the
        // candidate work are removed.
        val matches = index.includeKnownWorkCopies(exactMatches).filter {
            val target = it.workNames.flatMap(::works).toSet()
            it.workId == null || candidateWork.isEmpty() || target.isEmpty() ||
                target.intersect(candidateWork).isNotEmpty()
        }
        if (matches.isEmpty() && strongTitles.any { index.hasUnverifiedOrdinal(it.title) }) {
            return LocalCoverNameDecision(
                null, LocalCoverReason.CONFLICT, true
            )
        }
        // With a known work and no target the reason is NO_TARGET. Without a known work it is
        // NAME_UNCLEAR, and only that case sets the flag.
        if (matches.isEmpty()) return LocalCoverNameDecision(
            null,
            if (candidateWork.isNotEmpty()) LocalCoverReason.NO_TARGET else LocalCoverReason.NAME_UNCLEAR,
            candidateWork.isEmpty()
        )
        if (matches.mapNotNull(LocalCoverTarget::workId).distinct().size > 1) return LocalCoverNameDecision(
            null, LocalCoverReason.CONFLICT, true
        )
        // Contradicting works or conflicting revisions reject even a confirmed target. A confirmed
        // target then needs either no source revision and edition, or compatible editions.
        val comparable = matches.filter { target ->
            val ambiguous = strongTitles.any { index.hasUnresolvedVersion(it.title, target.id) }
            val targetEditions = index.editionOf(target)
            val targetRevision = (listOf(target.label) + target.names)
                .flatMap { CoverNameFacts.revisions(
                    CoverFileEvidence.extractForCover(coverTitle(it)).tags) }.toSet()
            val conflictingRevision = comparableRevision.isNotEmpty() &&
                targetRevision.isNotEmpty() &&
                CoverFileEvidence.conflicting(comparableRevision + targetRevision)
            val confirmed = index.confirmedMatch(target, strongTitles.map { it.title })
            // Missing source editions are excused only for a generic translation, when the target
            // has no editions or the combined set stays generic and free of conflict.
            val compatible = when {
                CoverFileEvidence.conflicting(targetEditions) -> false
                comparableEditions.isNotEmpty() && !targetEditions.containsAll(comparableEditions) ->
                    CoverFileEvidence.genericTranslation(comparableEditions) && (targetEditions.isEmpty() ||
                        (CoverFileEvidence.genericTranslation(comparableEditions + targetEditions) &&
                            !CoverFileEvidence.conflicting(comparableEditions + targetEditions)))
                else -> true
            }
            // By operator precedence, the confirmed branch reads as (no revision and no edition)
            // or compatible.
            if (index.contradictsWork(target, candidateWork) || conflictingRevision) false
            else if (confirmed) comparableRevision.isEmpty() && comparableEditions.isEmpty() || compatible
            else !ambiguous && !index.hasUnsafeModifier(target, strongTitles.map { it.title }) && compatible
        }
        if (comparable.isEmpty()) return LocalCoverNameDecision(
            null, LocalCoverReason.CONFLICT, true
        )
        // Covered targets are removed. The rest are ordered by preference, highest first, then by
        // label, and the first becomes the choice.
        val ordered = comparable.filterNot(LocalCoverTarget::covered).map {
            it to preference(sourceNames, it, index::parseName)
        }.sortedWith(compareByDescending<Pair<LocalCoverTarget, Int>> { it.second }.thenBy { it.first.label })
            .map { it.first }
        return if (ordered.isEmpty()) LocalCoverNameDecision(
            null, LocalCoverReason.ALREADY_COVERED
        ) else LocalCoverNameDecision(
            ordered.first(), LocalCoverReason.NONE, candidates = ordered
        )
    }

    // Allocation uses a batch with no confirmations or rejections.
    fun allocate(items: List<LocalCoverItem>, games: List<LocalCoverTarget>): List<LocalCoverItem> =
        batch(games).allocate(items)

    // A target scores 20 when its regions include every source region and 10 when its editions
    // include every source edition. For example, source regions {japan} against target {japan,
    // world} with matching tags gives 30. The target's own region field is folded in through
    // REGIONS.
    private fun preference(names: List<String>, game: LocalCoverTarget, parse: (String) -> Parsed): Int {
        val source = names.map(parse)
        val target = game.names.map(parse)
        val sourceRegions = source.flatMap(Parsed::regions).toSet()
        val targetRegions = (target.flatMap(Parsed::regions) + listOfNotNull(game.region?.lowercase(Locale.ROOT)?.let(REGIONS::get))).toSet()
        val sourceEditions = source.flatMap(Parsed::edition).toSet()
        val targetEditions = target.flatMap(Parsed::edition).toSet()
        return (if (sourceRegions.isNotEmpty() && targetRegions.containsAll(sourceRegions)) 20 else 0) +
            (if (sourceEditions.isNotEmpty() && targetEditions.containsAll(sourceEditions)) 10 else 0)
    }

    // One TitleIndex is shared by every callback, so decisions, OCR keys, titles and preferences
    // within a batch all use the same parses and cache.
    internal fun batch(
        games: List<LocalCoverTarget>,
        confirmations: Map<String, CoverWorkConfirmation> = emptyMap(),
        contentRejected: Set<String> = emptySet()
    ): CoverRecognitionPolicy {
        val index = TitleIndex(games, confirmations, contentRejected)
        return CoverRecognitionPolicy(subtitleBook, games, { names -> decide(names, index) },
            { index.ocrKeys() }, { names ->
            names.map(index::parseName).filterNot(Parsed::uncertain).map(Parsed::title)
        }, { names, game -> preference(names, game, index::parseName) },
            ::workKey)
    }

    companion object {
        /**
         * Text placed before note groups so they can be parsed or cleaned as if they followed a
         * title. A result equal to this constant means the notes added nothing.
         */
        private const val COVER_TITLE_ANCHOR = "CoverTitleAnchor"
        private const val SUBTITLE_PREFIX = "@subtitle:"
        /**
         * A match here is what allows cover credit fields to be searched at all.
         */
        private val COVER_CREDIT_HINT = Regex(
            "(?i)\\b(?:front|cover|boxart|box art|collection)\\b|" +
                "封面|正面|作者|高清|收藏|珍藏|原图|原圖")
        private val COVER_EXTRA_REGION = Regex(
            "(?i)France|Germany|Spain|Italy|Netherlands|Sweden|Brazil|Canada")
        private val COVER_DATE = Regex("")
        private val COVER_CAPACITY = Regex("")
        private val COVER_CONTENT_VARIANT =
            Regex("(?i)hack|\\b(?:remake|remix|mod|prototype|demo|beta)\\b|randomiz|改版|重制|重製|同人|原型")
        private val COVER_BRACKETS = Regex("")
        private val COVER_TRANSLATION_PROGRESS = Regex("")
        private val COVER_REPAIR = Regex("")
        private val COVER_TECHNICAL_REPAIR = Regex("")
        private val COVER_LOCALIZED_COLLECTION =
            Regex("(?:\u4e2d\u6587|\u6c49\u5316|\u6f22\u5316)(?:\u5178\u85cf|\u73cd\u85cf|\u6536\u85cf)\u7248")
        private val COVER_DECIMAL_REPAIR = Regex("")
        private val COVER_TRANSLATION_VERSION = Regex("")
        private val COVER_DUAL_SCRIPT = Regex("")
        /**
         * Matches revision notes such as "v2" or "version 1.0.3+".
         */
        private val COVER_REVISION = Regex(
            "(?i)v(?:ersion)?[ ._-]*\\d+(?:\\.\\d+)*\\+?")
        private val LIST_NUMBER = Regex("")
        private val LEADING_LABEL = Regex("")
        /**
         * Matches a trailing cover word after a separator, as in "Foo - Cover" or "Foo_front".
         */
        private val COVER_SUFFIX =
            Regex("(?i)\\s*[._–—-]\\s*(?:front|cover|boxart|封面|正面)$")
        private val COVER_BUILD_TAIL = Regex("")
        private val LATIN_MARKS = Regex("")
        private val ROMAN_NUMBER = Regex("")
        private val DIGITS = Regex("[0-9]+")
        private val ROMAN = mapOf(
            "" to 1, "ii" to 2, "iii" to 3, "" to 4, "" to 5,
            "" to 6, "" to 7, "" to 8, "" to 9, "" to 10,
            "" to 11, "" to 12, "" to 13, "" to 14, "" to 15, "" to 16
        )
        private val EXTENSIONS = setOf("png", "jpg", "jpeg", "", "bmp", "gif", "avif", "", "zip", "")

        private val REGIONS = mapOf(
            "" to "", "" to "", "europe" to "europe",
            "" to "europe", "" to "europe", "japan" to "japan",
            "" to "japan", "" to "japan", "china" to "china",
            "" to "china", "world" to "world", "australia" to "australia", "korea" to "korea")
        private val LANGUAGES = setOf("", "", "", "", "", "", "", "", "", "", "", "")
        private val COVER_LANGUAGE_CODES = LANGUAGES + setOf("", "")
        private val ROLES = setOf("", "game boy advance", "front", "cover", "boxart", "", "", "!")
        private val BRACKETS = Regex("")
        /**
         * Matches forms such as "rev2", "revision 3b", "rev a", "v1.2" and "version 2". A
         * letter-only revision needs a separator before the letter.
         */
        private val REVISION = Regex("""(?i)(?:rev(?:ision)?(?:[ ._-]*[0-9]+[a-z]?|[ ._-]+[a-z])|v(?:ersion)?[ ._-]*[0-9]+(?:\.[0-9]+)*)""")
        private val REVISION_SUFFIX = Regex(REVISION.pattern + """$""")
        private val MODIFIED = Regex("")
        /**
         * Used with matches(), so it accepts empty text, bare digits, or one of these words
         * optionally followed by digits.
         */
        private val GARBAGE = Regex("""(?i)(?:img|image|screenshot|scan|cover|dsc)?[0-9]*""")

        /**
         * Inputs over 1024 characters give null. When a build tail is found whose first eight
         * characters are not an unexplained number, only the text before it is examined.
         */
        internal fun ordinarySubject(value: String, annotations: Set<String>): String? {
            if (value.length > 1024) return null
            val buildTail = COVER_BUILD_TAIL.matchEntire(value)
                ?.takeUnless { ImportNameTextPolicy.isUnexplainedNumber(it.groupValues[2].take(8)) }
            val subjectValue = buildTail?.groupValues?.get(1)?.trimEnd() ?: value
            // The last subject whose notes are all ordinary release notes.
            return (listOf(ImportNameTextPolicy.Subject(subjectValue, emptyList())) +
                ImportNameTextPolicy.subjects(subjectValue))
                .asReversed()
                .firstOrNull { subject ->
                    (subject.notes.isNotEmpty() || buildTail != null) && subject.notes.all { note ->
                        ImportNameTextPolicy.isReleaseDescription(note) || COVER_REPAIR.matches(note) ||
                            COVER_TECHNICAL_REPAIR.matches(note) ||
                            CoverFileEvidence.isOrdinaryCoverNote(note) ||
                            ImportNameTextPolicy.isRegisteredCredit(note, annotations)
                    }
                }?.title
        }

        /**
         * Blank lines and lines starting with '#' are skipped, and each remaining line becomes one
         * row.
         */
        fun rows(reader: Reader): List<List<String>> =
            reader.readText().lineSequence().filter { it.isNotBlank() && !it.startsWith('#') }
                .map { it.split(*charArrayOf()) }.toList()

        /**
         * The key is NFKD-folded and lowercased in the root locale, then the marks and Roman
         * numerals are rewritten. The letters and digits are kept, and a ':' and the digit runs
         * follow.
         */
        fun key(raw: String): String {
            val value = LATIN_MARKS.replace(Normalizer.normalize(raw, Normalizer.Form.NFKD).lowercase(Locale.ROOT), "")
                .replace(ROMAN_NUMBER) { ROMAN[it.value].toString() }
            // Each digit run is reparsed as a Long, so "007" contributes 7. A run too long for a
            // Long is kept as written.
            val numbers = DIGITS.findAll(value)
                .joinToString(",") { number -> number.value.toLongOrNull()?.toString() ?: number.value }
            return value.filter(Char::isLetterOrDigit) + ":" + numbers
        }

        /**
         * Returns the text before the first MODIFIED match, or the whole string when there is
         * none.
         */
        private fun String.substringBeforeModifier() = MODIFIED.find(this)?.let { take(it.range.first) } ?: this
    }
}
