/*
 * Holds reviewed game-name data and answers naming, cover and search questions about a GameEntry.
 * `parse` validates each line of the names, reference and locale readers with `require` and builds
 * an instance. Reviewed entries are keyed by lowercase sha1 and confirmed by the entry's own
 * `matches`. The alias matcher, work resolver and name index are lazy and built on first use. Work
 * recognition results are kept in a 512-entry access-ordered cache guarded by `synchronized`,
 * which `explainWork` fills and `librarySearchNames` also reads.
 */
package com.melravia.app

import java.io.Reader

/** Rejects blank, oversized, or control-character titles. */
fun checkedImportDisplayTitle(value: String): String {
    // Length and control checks run on the trimmed text. A failed `require` throws
    // IllegalArgumentException, which `referenceForNaming` absorbs with `runCatching`.
    val title = value.trim()
    require(title.isNotEmpty() && title.length <= 1_024 && title.none { it.isISOControl() })
    return title
}

/**
 * The constructor is private, so instances come from `parse` or `EMPTY`. `entries` keys are
 * lowercase sha1 values, and `namingReferences` keys are (uppercase CRC32, size) pairs.
 */
class GameNameCatalog private constructor(
    val version: String,
    private val entries: Map<String, ReviewedGameName>,
    val aliasRows: List<List<String>>,
    private val references: List<Pair<String, String>> = emptyList(),
    private val workLocales: Map<String, Map<String, String>> = emptyMap(),
    private val matchingText: (String) -> String = { it },
    val workLocaleVersion: String = "",
    private val importNames: ReviewedImportNames = ReviewedImportNames.EMPTY,
    private val namingReferences: Map<Pair<String, Long>, List<List<String>>> = emptyMap(),
) {
    private val filenameIndex by lazy {
        // This lambda reads `aliasMatcher`, which is declared below. It works only because both
        // properties are lazy and are first read after construction.
        NameOrganizationIndex(entries.values, aliasRows, workLocales, matchingText, aliasMatcher, importNames, references)
    }
    val organizer by lazy { NameOrganizationCatalog(filenameIndex) }

    private val aliasMatcher by lazy { LocalCoverNameMatcher(aliasRows, workLocales, matchingText) }
    private val workResolver by lazy { GameWorkResolver(entries.values, aliasMatcher, references) }
    // The `true` flag orders entries by access, and `removeEldestEntry` drops the least recently
    // used entry once size passes 512. The map itself is unsynchronized, so each read and write
    // takes its lock.
    private val workCache = object : LinkedHashMap<List<Any?>, WorkRecognitionDecision>(128, .75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<List<Any?>, WorkRecognitionDecision>) = size > 512
    }

    fun find(game: GameEntry): ReviewedGameName? =
        game.sha1?.lowercase()?.let(entries::get)?.takeIf { it.matches(game) }

    fun explainWork(game: GameEntry): WorkRecognitionDecision {
        val key = ResolvedGameWork.signature(game)
        synchronized(workCache) { workCache[key] }?.let { return it }
        // Analysis runs outside the lock, so two callers with the same signature may both compute
        // it; the result written last stays cached.
        val recognized = workResolver.analyze(game, find(game))
        synchronized(workCache) { workCache[key] = recognized }
        return recognized
    }

    fun resolveWork(game: GameEntry): ResolvedGameWork? = explainWork(game).work

    fun coverMatcher(coverAliases: List<List<String>> = emptyList()): LocalCoverNameMatcher {
        // The memo is local to this call, so each matcher built here shares one cache of
        // `matchingText` results.
        val matchingKeys = HashMap<String, String>()
        val keyForMatching = { text: String -> matchingKeys.getOrPut(text) { matchingText(text) } }
        val matcher = LocalCoverNameMatcher(aliasRows + coverAliases, workLocales, keyForMatching)
        val reviewedRows = aliasRows + coverAliases
        // Series rows carry no work key. For rows with the same key, `associateBy` keeps the last
        // one.
        val keyedSet = reviewedRows.filter { it.firstOrNull() != SERIES_ROW }
        val keyed = keyedSet.associateBy { matcher.workKey(it.first()) }
        // Keys of restricted import aliases; subjects whose key lands here are dropped from the
        // supporting rows below.
        val importChildren = importNames.records.values.flatMap { it.restrictedAliases }
            .mapTo(hashSetOf(), matcher::workKey)
        // Builds one name row per reviewed work id, with the chosen object name first and then
        // every distinct candidate.
        val imported = entries.values.groupBy { it.workId }.mapValues { (_, records) ->
            val reserved = records.flatMap { record -> record.localized.values } + records.flatMap { record ->
                record.names().filter { name ->
                    CoverFileEvidence.extract(name).tags.none { tag -> tag.startsWith("") || tag.startsWith("") }
                }
            }
            val spawningNames = records.flatMap { record -> record.names() }
            val candidates = (reserved + spawningNames.map { NameOrganizationCatalog.clean(it) } +
                matcher.workNames(spawningNames)).distinct()
            // Works with no candidate names map to null and are removed by `filterNotNull`.
            if (candidates.isEmpty()) return@mapValues null
            // When records disagree on the English name, sorting makes the alphabetically first
            // one win.
            val english = records.mapNotNull { it.localized[UiLanguage.ENGLISH.languageTag] }
                .distinct()
                .sorted()
                .firstOrNull()
            val linkedKey = matcher.reviewedWorkKey(listOfNotNull(english)) ?: matcher.reviewedWorkKey(candidates)
            val linkedNames = keyed[linkedKey]
            // Precedence: the first name of the linked alias row, then the English name, then the
            // first candidate.
            val objectName = linkedNames?.first() ?: english ?: candidates.first()
            (listOf(objectName) + candidates).distinct()
        }.values.filterNotNull()
        val supporting = CoverNameFacts.rows(aliasRows + imported + coverAliases, entries.values, importNames, keyForMatching) { subject ->
            val name = LocalCoverNameMatcher.ordinarySubject(subject, importNames.annotations) ?: return@rows null
            name.takeUnless { matcher.workKey(it) in importChildren }
        }
        // The returned matcher uses the plain `matchingText` and not the per-call memo.
        return LocalCoverNameMatcher(supporting, workLocales, matchingText, importNames.annotations)
    }

    internal fun prepareImportName(game: GameEntry, choice: ImportNameChoice): PreparedImportName {
        val source = game.sourceTitle ?: game.title
        // KEEP mode uses the strict `matches` check and only reports a conflict against the
        // unchanged source title. Other modes use `matchesForNaming`.
        val contentMatch = if (choice.mode == ImportNameMode.KEEP) {
            find(game)
        } else {
            game.sha1?.lowercase()?.let(entries::get)?.takeIf { it.matchesForNaming(game) }
        }
        if (choice.mode == ImportNameMode.KEEP) {
            return PreparedImportName(source, contentMatch?.let { filenameIndex.conflict(source, it, choice) })
        }
        // A CRC/size reference is tried only when no reviewed entry matched by content.
        val reference = if (contentMatch == null) referenceForNaming(game) else null
        return organizer.prepare(source, contentMatch ?: reference, choice, game.gameCode, recognizeRom = { resolveWork(game) }).let { prepared ->
            if (reference != null && prepared.basis == ImportNameBasis.FILE_FINGERPRINT) prepared.copy(basis = ImportNameBasis.CATALOG_CRC_SIZE)
            else prepared
        }
    }

    private fun referenceForNaming(game: GameEntry): ReviewedGameName? {
        // Only CRC-exact identities proceed, and the method also needs a sha1 and a CRC32.
        if (!game.platform.equals("", ignoreCase = true) || game.identityMatch != GameIdentityMatch.CRC_EXACT) return null
        val sha1 = game.sha1 ?: return null
        if (!sha1.matches(Regex(""))) return null
        val crc32 = game.romCrc32?.uppercase() ?: return null
        // The key uses the same (uppercase CRC32, size) shape that `parse` groups reference rows
        // by.
        val sameContent = namingReferences[crc32 to game.fileSize].orEmpty()
        // Each row is a raw reference field list. Any row with a different non-empty game code
        // blocks the reference. So does any name tagged in parentheses as prototype, beta, sample,
        // demo, unl or aftermarket: "(Beta 2)" matches because "beta" is followed by a space.
        if (sameContent.isEmpty() || sameContent.any { it[2].isNotEmpty() && it[2] != game.gameCode } ||
            sameContent.any {
                Regex("(?i)\\((?:proto(?:type)?|beta|sample|demo|unl|aftermarket)(?:[ )]|$)").containsMatchIn(it[4])
            }
        ) return null
        // All exact copies must point to a single work name; several distinct works give no reference.
        val equivalentWorks = sameContent
            .flatMap { aliasMatcher.workNames(listOf(it[4])) }
            .filter { source -> source.any(Char::isLetter) && source.none { it in '\u3040'..'\u9fff' } }
            .mapNotNull {
                runCatching { checkedImportDisplayTitle(it) }.getOrNull()
            }
            .distinctBy { aliasMatcher.workKey(it) }
        val sharedWork = equivalentWorks.singleOrNull()
        // Several distinct works give no reference. With none, the method falls through to the
        // cleaned-name path.
        if (sharedWork == null && equivalentWorks.isNotEmpty()) return null
        if (sharedWork != null) {
            return ReviewedGameName(
                sha1.lowercase(), crc32, game.fileSize, game.gameCode.orEmpty(),
                aliasMatcher.reviewedWorkKey(listOf(sharedWork)) ?: aliasMatcher.workKey(sharedWork),
                mapOf("" to sharedWork), listOf(sharedWork),
            )
        }
        // Otherwise every cleaned name has to organize to the same confirmed library title
        // without Japanese script.
        val repairedNames = sameContent.map {
            ImportNameTextPolicy.cleanForImport(it[4], { false }, { false }, importNames.importAnnotations)
        }
        // One blank or unwanted-script name rejects the whole group.
        if (repairedNames.any { it.isBlank() || it.any { char -> char in "" || char in '\u3040'..'\u9fff' } }) return null
        val previews = repairedNames.map { name ->
            organizer.prepare(name, null, ImportNameChoice(ImportNameMode.ORGANIZE, UiLanguage.ENGLISH), game.gameCode)
        }
        if (previews.any { preview ->
                preview.decision != ImportNameDecision.LIBRARY_TITLE ||
                    preview.confirmedWorkId == null || preview.title.any { it in '\u3040'..'\u9fff' }
            }
        ) return null
        // Every preview must give the same (work id, title) pair. For example, two names reaching
        // one work under different titles give null.
        val accepted = previews.distinctBy { it.confirmedWorkId to it.title }.singleOrNull() ?: return null
        return ReviewedGameName(
            sha1.lowercase(), crc32, game.fileSize, game.gameCode.orEmpty(),
            checkNotNull(accepted.confirmedWorkId), mapOf("" to accepted.title), repairedNames.distinct(),
        )
    }

    fun present(game: GameEntry, language: UiLanguage) =
        game.copy(confirmedNames = find(game), nameLanguage = language, resolvedWork = resolveWork(game))

    internal fun coverTarget(game: GameEntry): CoverTargetMetadata {
        val reviewed = find(game)
        val resolved = resolveWork(game)
        val prepared = prepareImportName(game, ImportNameChoice(ImportNameMode.ORGANIZE, UiLanguage.ENGLISH))
        // Cover confirmation precedence: the confirmed work's cover titles when there are any,
        // then a shared display title, then the ordinary subject of a display title of at most
        // 1024 characters when unconfirmed.
        val confirmation = prepared.confirmedWorkId?.let { workId ->
            filenameIndex.confirmedCoverTitles(workId).takeIf { it.isNotEmpty() }?.let {
                CoverWorkConfirmation(workId, it)
            }
        } ?: when {
            prepared.decision == ImportNameDecision.SHARED_DISPLAY ->
                CoverWorkConfirmation(null, listOf(prepared.title))
            prepared.decision == ImportNameDecision.UNCONFIRMED &&
                game.displayTitle.length <= 1024 ->
                LocalCoverNameMatcher.ordinarySubject(game.displayTitle, importNames.importAnnotations)
                    ?.let { CoverWorkConfirmation(null, listOf(it)) }
            else -> null
        }
        val target = LocalCoverTarget(
            game.id, game.sha256, game.romUri, game.gameCode, game.customCoverPath,
            game.displayTitle,
            listOfNotNull(
                game.databaseRegion,
                game.sourceTitle?.takeIf { it != game.displayTitle },
                game.gameCode,
            ).distinct().joinToString(""),
            searchNames(game),
            game.databaseRegion,
            false,
            resolved?.id ?: reviewed?.workId,
            resolved?.names ?: reviewed?.names().orEmpty(),
        )
        return CoverTargetMetadata(
            target = target,
            confirmation = confirmation,
            contentRejected = prepared.decision in
                setOf(ImportNameDecision.SOURCE_CONFLICT, ImportNameDecision.CONTENT_UNCONFIRMED),
        )
    }

    fun searchNames(game: GameEntry): List<String> {
        val reviewed = find(game)?.names().orEmpty()
        val resolved = resolveWork(game)?.names.orEmpty()
        // `distinct` keeps the first occurrence, so the game's own titles come before reviewed and
        // resolved names before alias expansion. The database title counts only for CRC-exact
        // identities.
        return aliasMatcher.expand(
            (listOfNotNull(
                game.titleOverride,
                game.importDefaultTitle,
                game.sourceTitle,
                game.title,
                game.databaseTitle?.takeIf { game.identityMatch == GameIdentityMatch.CRC_EXACT },
            ) + reviewed + resolved).distinct()
        )
    }

    fun librarySearchNames(game: GameEntry, displayTitle: String): List<String> {
        val reviewed = find(game)
        // Work lookup order: the game's stored work if it still matches, then a cached decision
        // without new analysis, then fresh analysis only when there is no import default title.
        val resolved = game.resolvedWork?.takeIf { it.matches(game) }
            ?: synchronized(workCache) { workCache[ResolvedGameWork.signature(game)]?.work }
            ?: game.takeIf { it.importDefaultTitle == null }?.let(::resolveWork)
        // The cleaned raw title is added only for games without an import default title.
        val sourceTitles = if (game.importDefaultTitle == null) listOf(NameOrganizationCatalog.clean(game.title)) else emptyList()
        return aliasMatcher.workNames(
            aliasMatcher.expand(
                (listOfNotNull(displayTitle, game.importDefaultTitle) + sourceTitles + reviewed?.names().orEmpty() +
                    resolved?.names.orEmpty() + listOfNotNull(game.databaseTitle?.takeIf {
                        game.identityMatch == GameIdentityMatch.CRC_EXACT
                    })).distinct()
            )
        ).distinct()
    }

    companion object {
        /**
         * Alias rows starting with this marker are series rows and are left out of work keys.
         */
        private const val SERIES_ROW = "@series"
        /**
         * The version is blank here, which `parse` itself would reject.
         */
        val EMPTY = GameNameCatalog("", emptyMap(), emptyList())

        fun parse(
            names: Reader,
            aliases: Reader,
            referenceCatalog: Reader? = null,
            reviewedWorkLocales: Reader? = null,
            matchingText: (String) -> String = { it },
            importNames: ReviewedImportNames = ReviewedImportNames.EMPTY,
        ): GameNameCatalog {
            // Insertion order is preserved through `toMap`, so entries keep file order.
            val parsed = linkedMapOf<String, ReviewedGameName>()
            var catalogVersion = ""
            names.useLines { lines ->
                lines.forEach { line ->
                    if (line.startsWith("# version=")) {
                        catalogVersion = line.substringAfter('=')
                        return@forEach
                    }
                    if (line.isBlank() || line.startsWith('#') || line.startsWith("sha1\t")) return@forEach
                    val fields = line.split(*charArrayOf())
                    // A wrong field count, or a non-numeric size at `toLong`, aborts the whole
                    // parse with an exception.
                    require(fields.size == 8)
                    // Case is normalized so that `find`'s lowercase sha1 lookup and uppercase CRC
                    // comparisons line up.
                    val sha1 = fields[0].lowercase()
                    val crc32 = fields[1].uppercase()
                    val size = fields[2].toLong()
                    require(sha1.matches(Regex("")) && crc32.matches(Regex("")) && size > 0L)
                    val gameCode = fields[3]
                    require(gameCode.isEmpty() || gameCode.matches(Regex("")))
                    require(fields[4].isNotBlank() && fields[5].matches(Regex("")))
                    val localized = GameTitlePolicy.titleOverride(fields[6])
                    val aliases = fields[7].split(*charArrayOf()).filter(String::isNotBlank)
                    require(aliases.none { alias -> alias.any(Char::isISOControl) })
                    // Repeated sha1 lines merge into one entry. They must agree on CRC, size, game
                    // code and work id, and each must add a new locale; aliases are unioned in
                    // first-seen order.
                    parsed[sha1].let { current ->
                        if (current == null) {
                            parsed[sha1] = ReviewedGameName(sha1, crc32, size, gameCode, fields[4], mapOf(fields[5] to localized), aliases)
                        } else {
                            require(current.crc32 == crc32 && current.size == size &&
                                current.gameCode == gameCode && current.workId == fields[4],
                            )
                            require(fields[5] !in current.localized)
                            parsed[sha1] = current.copy(
                                localized = current.localized + (fields[5] to localized),
                                aliases = (current.aliases + aliases).distinct(),
                            )
                        }
                    }
                }
            }
            // A names file without a version header is rejected.
            require(catalogVersion.isNotBlank())
            val references = referenceCatalog
                ?.useLines { lines ->
                    lines.filterNot { it.isBlank() || it.startsWith('#') || it.startsWith("") }
                        .map { line ->
                            val fields = line.split(*charArrayOf())
                            // Reference rows are kept as raw field lists, and fields 2 and 4 form
                            // the pairs handed to the resolver.
                            require(fields.size == 5)
                            fields
                        }.toList()
                }.orEmpty()
            val referenceData = references.map { it[2] to it[4] }
            val aliasRows = LocalCoverNameMatcher.rows(aliases)
            // The set of non-series work keys; each locale line below must name one of them.
            val aliasWorks = aliasRows.filter { it.firstOrNull() != SERIES_ROW }
                .mapTo(hashSetOf()) { LocalCoverNameMatcher.key(it.first()) }
            val linkedLocales = linkedMapOf<String, MutableMap<String, String>>()
            var localeVersion = ""
            reviewedWorkLocales?.useLines { lines ->
                lines.forEach { line ->
                    if (line.startsWith("# version=")) {
                        localeVersion = line.substringAfter('=')
                        return@forEach
                    }
                    if (line.isBlank() || line.startsWith('#') || line.startsWith("work_anchor\t")) return@forEach
                    val fields = line.split(*charArrayOf())
                    require(fields.size == 3 && fields[1] in listOf("", ""))
                    val workId = LocalCoverNameMatcher.key(fields[0])
                    require(workId in aliasWorks)
                    val localizedName = GameTitlePolicy.titleOverride(fields[2])
                    // `put` returns the earlier value for a repeated (work, locale) pair, which
                    // fails the `require`.
                    require(linkedLocales.getOrPut(workId) { linkedMapOf() }.put(fields[1], localizedName) == null)
                }
            }
            return GameNameCatalog(
                version = catalogVersion,
                entries = parsed.toMap(),
                aliasRows = aliasRows,
                references = referenceData,
                workLocales = linkedLocales,
                matchingText = matchingText,
                workLocaleVersion = localeVersion,
                importNames = importNames,
                namingReferences = references.groupBy { it[0].uppercase() to it[1].toLong() },
            )
        }

        /**
         * Each overload forwards to the full `parse` with identity matching text and empty import
         * names.
         */
        fun parse(names: Reader, aliases: Reader): GameNameCatalog {
            return parse(names, aliases, null, null, { it }, ReviewedImportNames.EMPTY)
        }

        fun parse(names: Reader, aliases: Reader, referenceCatalog: Reader?): GameNameCatalog {
            return parse(names, aliases, referenceCatalog, null, { it }, ReviewedImportNames.EMPTY)
        }

        fun parse(names: Reader, aliases: Reader, referenceCatalog: Reader?, reviewedWorkLocales: Reader?): GameNameCatalog {
            return parse(names, aliases, referenceCatalog, reviewedWorkLocales, { it }, ReviewedImportNames.EMPTY)
        }

        fun parse(names: Reader, aliases: Reader, referenceCatalog: Reader?, reviewedWorkLocales: Reader?, matchingText: (String) -> String): GameNameCatalog {
            return parse(names, aliases, referenceCatalog, reviewedWorkLocales, matchingText, ReviewedImportNames.EMPTY)
        }
    }
}
