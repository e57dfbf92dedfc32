/*
 * Sorts the notes attached to a game title into release descriptions (region, language,
 * translation or repair patches, dates, credits, font and layout fixes) and content qualifiers
 * (hacks, remakes, chapters, edition variants), then strips the release descriptions from titles.
 * Regex predicates build upward: dateVersion and explanation feed metadata, metadata and
 * contentQualifier decide releaseDescription, and cleanInternal and protectsContent combine these
 * with lookups supplied by the caller. subjects peels trailing bracket groups and flat release
 * phrases into candidate title and notes pairs. The forImport flag widens what counts as a release
 * note. The only shared state is the immutable regex fields.
 */
package com.melravia.app

import java.text.Normalizer
import java.time.LocalDate

internal object ImportNameTextPolicy {
    private const val TRANSLATION = ""
    private val translation = Regex(TRANSLATION)

    /**
     * Matches only a whole note, case-insensitive, including bare letters such as U, E and J, so
     * "(U)" counts as a region but "USA 1.1" does not.
     */
    private val region = Regex("(?i)^(?:USA|Europe|Japan|China|World|Australia|Canada|Korea|Germany|France|Spain|Italy|Netherlands|Sweden|Brazil|US|EU|UE|JP|CN|UK|U|E|J)$")
    private val language = Regex("")
    private val capacity = Regex("")
    /**
     * Whole-note translation forms; for example "T+Eng1.02" matches as T, "+", "Eng", "1", ".02",
     * and "English translation v1.2 by Name" matches through the language, version and by-credit
     * branches.
     */
    private val patch = Regex("(?i)^(?:T\\+?(?:Eng|En|Chi|Chs|Cht|Jpn)(?:[ .vV]*[0-9]+(?:\\.[0-9]+)*)?|tr (?:en|ja|zh|fr|de|es|it|ko|nl|pt)(?:-partial)?(?: [\\p{L}\\p{N}_.&-]{1,48})?|(?:(?:partial|incomplete|full|complete) )?(?:(?:English|Chinese|Japanese|French|German|Spanish|Italian|Korean|Dutch|Portuguese) (?:translation|patch)|translation)(?:\\s+(?:[vV](?:er)?\\.?\\s*)?[0-9]+(?:\\.[0-9]+)*[a-zA-Z]?)?(?: by [\\p{L}\\p{N}_. &-]{1,100})?|(?:中文|英文|日文)语音[0-9.]*)$")
    private const val VERSION = ""
    private val version = Regex(VERSION)
    private val brackets = Regex("")
    /**
     * Unanchored, so a keyword anywhere in the note is enough: "Hard Quest Edition" matches
     * through "quest" as well as "edition".
     */
    private val content = Regex("(?i)改版|同人|重制|重製|随机|隨機|困难|困難|无敌|無敵|世界|副标题|副標題|篇|之战|之戰|edition|quest|story|chapter|subtitle|beta|prototype|rev(?:ision)?|hack|remake|randomiz")
    /**
     * Matches the whole note, such as "DX" or "Turbo 2", and is shared by isEditionSuffix and
     * contentQualifier.
     */
    private val variant = Regex("(?i)^(?:advance|turbo|deluxe|dx|ex)(?:[ ]+[0-9]+)?$")
    private val contentPatch = Regex("")
    /**
     * Hard mode needs word boundaries and a space, underscore or hyphen between the two words.
     */
    private val additionalContent = Regex("(?i)homebrew|自制|自製|色彩|还原|還原|\\bhard[ _-]+mode\\b|\\bdifficulty\\b")
    private val explicitCreditModification = Regex("")
    private val credit = Regex("")
    /**
     * Studio or group names, and "studio:", "publisher:" or "developer:" labels, with up to 60
     * characters of name; consulted only on the import path.
     */
    private val importCreditRole = Regex(
        "(?i)^(?:.{1,60}(?:工作室|工作組|制作组|製作組|翻译小组)|.{1,60} +studios?|(?:studio|publisher|developer)[:：] *.{1,60})$"
    )
    private val translationCredit = Regex("")
    private val siteStart = Regex("")
    private val siteEnd = Regex("")
    private val number = Regex("")
    /**
     * Anchored at the end; "Foo - English translation" leaves "Foo".
     */
    private val englishTail = Regex("(?i)[ _—–-]+(?:partial (?:English )?translation|English translation)$")
    private val authorTail = Regex("")
    private val date = Regex("")
    private val whitespace = Regex("")
    private val collection = Regex("")
    private val colorEdition = Regex("")
    private val releaseStatus = Regex(
        "(?i)^(?:未发售|未發售|未发行|未發行|unreleased|not released)$"
    )
    /**
     * Accepts up to three qualifier words after "font", so "large font spacing fix" matches but a
     * fourth qualifier word does not.
     */
    private val layoutRelease = Regex(
        "(?i)^(?:(?:大|小)(?:字体|字體)(?:稀疏|紧凑|緊湊)?|(?:(?:small|large|big|compact|condensed|sparse)[ _-]+)?" +
            "fonts?(?:[ _-]+(?:size|layout|spacing|condensed|compact|sparse|patch|fix|correction)){0,3})$"
    )
    private val technicalRepair = Regex("")
    private val translationRevision = Regex("")
    private val previewVersion = Regex("")
    /**
     * Notes such as "Fonts for Some Game", accepted only on the import path.
     */
    private val fontAttribution = Regex("(?i)^fonts?[ _-]+for[ _-]+[\\p{L}\\p{N} ._'’-]{1,100}$")
    /**
     * The lookarounds keep ASCII words from matching inside longer words, so "gold" is found in
     * "max gold" but not in "golden".
     */
    private val staticFields = Regex(
        "(?i)金钱|金錢|金币|金幣|经验(?:值)?|經驗(?:值)?|成长|成長|等级|等級|增强数|增強數|技能(?:数|數)?|无敌|無敵|" +
            "(?<![A-Za-z])(?:money|gold|coins|cash|experience|exp|xp|level|skills|hp|mp|invincibility)(?![A-Za-z])"
    )
    private val staticOperations = Regex(
        "(?i)一战一级|一戰一級|获得的|獲得的|静态修改|靜態修改|最多|最大|最高|不减|不減|无限|無限|增加|升高|" +
            "(?<![A-Za-z])(?:max|maximum|unlimited|infinite|increase|multiplier|static|modification|hack)(?![A-Za-z])"
    )
    private val translationRole = Regex("")
    private val repairRole = Regex("")

    private val patchRole = Regex("(?i)补丁|補丁|\\b(?:patch|fix(?:es)?)\\b")
    private val technicalRole = Regex("")
    private val technicalWords = Regex("")
    private val abbreviation = Regex("")
    private val noteVersion = Regex("")
    /**
     * Group 1 lazily takes up to 40 characters before the first translation marker; "Foo 译作 Bar"
     * yields "Foo".
     */
    private val attributedTitle = Regex("(?i)^(.{1,40}?)(?:译作|譯作|译为|譯為|译|譯|translated as)[:： ]*.+$")
    private val creditSerial = Regex("")
    private val creditRole = Regex("")
    private val independentContent = Regex("")
    /**
     * Accepts "Chapter 3" or "第三章 汉化", optionally followed by a translation word.
     */
    private val progress = Regex(
        "(?i)^(?:chapter[ ._-]*[0-9]+|第[0-9一二三四五六七八九十]+章)(?:\\s*(?:汉化|漢化|翻译|翻譯|translation))?$"
    )

    /**
     * The value is lowercased before the lookup, so entries in annotations only match if they are
     * stored in lowercase.
     */
    private fun annotation(value: String, annotations: Set<String>): Boolean {
        val normalized = value.trim().lowercase()
        return normalized in annotations || creditSerial.matchEntire(normalized)?.groupValues?.get(1) in annotations
    }

    private fun attributedTitle(value: String, annotations: Set<String>): Boolean =
        attributedTitle.matchEntire(value)?.groupValues?.get(1)?.trim()?.lowercase() in annotations

    /**
     * NFKC folds full-width forms, so "ＵＳＡ" becomes "USA" before any pattern sees it.
     */
    private fun body(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC).trim()
    /**
     * forImport only affects the explanation check; the other patterns all test the whole note.
     */
    private fun metadata(value: String, forImport: Boolean = false): Boolean =
        value.matches(region) || value.matches(language) || value.matches(capacity) ||
            value.matches(translation) || value.matches(patch) ||
            explanation(value, forImport) ||
            dateVersion(value) ||
            value.matches(creditRole)

    fun isEditionSuffix(value: String): Boolean = body(value).matches(variant)

    /**
     * Strips one leading v or V and requires exactly eight digits that form a real date:
     * "v20210315" becomes 2021-03-15 and passes, while "20211340" fails because LocalDate.of
     * throws on month 13 and runCatching turns that into false.
     */
    private fun dateVersion(value: String): Boolean {
        val days = if (value.firstOrNull()?.lowercaseChar() == 'v') value.drop(1) else value

        return days.length == 8 &&
            days.all(Char::isDigit) &&
            runCatching {
                LocalDate.of(
                    days.substring(0, 4).toInt(),
                    days.substring(4, 6).toInt(),
                    days.substring(6, 8).toInt()
                )
            }.isSuccess
    }

    /**
     * Check order matters: release status wins before anything else, the import-only layout and
     * repair forms come next, and only then can independentContent or colorEdition veto the note
     * with false.
     */
    private fun explanation(value: String, forImport: Boolean = false): Boolean {
        if (value.matches(releaseStatus)) return true
        if (forImport &&
            (
                value.matches(layoutRelease) ||
                    value.matches(technicalRepair) ||
                    value.matches(translationRevision)
                )
        ) {
            return true
        }
        if (independentContent.containsMatchIn(value) || value.matches(colorEdition)) return false
        if (forImport && fontAttribution.matches(value)) return true

        // A static modification note such as "max gold" passes: removing operations and then
        // fields leaves only spaces. "max gold for boss" keeps letters and falls through.
        if (forImport &&
            staticFields.containsMatchIn(value) &&
            staticOperations.containsMatchIn(value)
        ) {
            val remainder = value
                .replace(staticOperations, " ")
                .replace(staticFields, " ")
            if (remainder.none(Char::isLetter)) return true
        }

        // A note whose parts are all release descriptions or short numbers is one as well.
        if (forImport) {
            val parts = value.split(*charArrayOf()).map(String::trim)
            // At least one part must be a real release description, so a note made only of short
            // numbers is not accepted here.
            if (
                parts.size > 1 &&
                parts.none {
                    !isImportReleaseDescription(it) &&
                        !it.matches(Regex("[0-9]{1,6}"))
                } &&
                parts.any(::isImportReleaseDescription)
            ) {
                return true
            }
        }

        // A translation role counts only when paired with a repair, patch, version or completion
        // word.
        if (value.contains(translationRole) &&
            (
                value.contains(repairRole) ||
                    value.contains(patchRole) ||
                    value.contains(noteVersion) ||
                    value.contains(
                        Regex("(?i)版|补完|補完|完成|\\b(?:completion|complete|release|version)\\b")
                    )
                ) &&
            !value.contains(Regex(""))
        ) {
            return true
        }
        // An explicit credit modification vetoes the repair and patch checks that follow.
        if (value.contains(explicitCreditModification)) return false
        if (value.contains(repairRole) &&
            (
                value.contains(technicalRole) ||
                    value.contains(Regex(""))
                )
        ) {
            return true
        }
        // Requires both a patch word and a technical role, with no letter or digit left once
        // version notes, abbreviations and technical words are blanked out.
        return value.contains(patchRole) &&
            value.contains(technicalRole) &&
            value.replace(noteVersion, " ")
                .replace(abbreviation, " ")
                .replace(technicalWords, " ")
                .none(Char::isLetterOrDigit)
    }

    /**
     * True for all-digit values that are not dates, and with a v prefix only when eight digits
     * follow: "12345" gives true, "v12345" gives false as an ordinary version, "v20211340" gives
     * true, and "20210315" gives false.
     */
    fun isUnexplainedNumber(value: String): Boolean {
        val days = if (value.firstOrNull()?.lowercaseChar() == 'v') value.drop(1) else value
        return days.isNotEmpty() &&
            days.all(Char::isDigit) &&
            !dateVersion(value) && (days == value || days.length == 8)
    }

    fun isContentQualifier(value: String): Boolean = contentQualifier(value, forImport = false)

    /**
     * Explanations, dates and import credit roles are never content. A note shaped like a credit
     * counts only with an explicit modification. In the last line && binds tighter than ||, so
     * contentPatch counts only when the note is not also a translation or patch form.
     */
    private fun contentQualifier(value: String, forImport: Boolean): Boolean {
        val body = body(value)
        return !explanation(body, forImport) &&
            !dateVersion(body) &&
            !(forImport && body.matches(importCreditRole)) &&
            if (body.matches(credit) || body.matches(creditRole)) {
                body.contains(explicitCreditModification)
            } else {
                body.matches(colorEdition) ||
                    body.contains(content) ||
                    body.contains(additionalContent) ||
                    body.matches(variant) ||
                    body.contains(contentPatch) && !body.matches(translation) && !body.matches(patch)
            }
    }

    /**
     * Input over 1024 characters yields an empty list. Each pass records flat splits of the
     * current text, then peels one trailing bracket group. distinctBy keeps the first subject
     * added for each title.
     */
    fun subjects(source: String): List<Subject> {
        if (source.length > 1_024) return emptyList()
        val subjects = mutableListOf<Subject>()
        var remaining = source.trim()
        val notes = mutableListOf<String>()

        repeat(128) {
            subjectsFlat(subjects, notes, remaining)

            val opening = ""
            val closing = ""
            // Empty remaining text ends the walk.
            val character = remaining.lastOrNull() ?: return subjects.distinctBy(Subject::title)
            val openingIndex = opening.indexOf(character)
            if (openingIndex < 0) return subjects.distinctBy(Subject::title)

            // Walks back to the bracket that balances the trailing one.
            var depth = 0
            // Scanning from the end, each occurrence of the trailing character raises depth and
            // each matching counterpart lowers it; the first index where depth returns to zero is
            // the start of the group.
            val start = remaining.indices.reversed().firstOrNull { index ->
                if (remaining[index] == opening[openingIndex]) depth++
                if (remaining[index] == closing[openingIndex] && --depth == 0) return@firstOrNull true
                false
            } ?: -1
            // No balancing character, or one at index 0, would leave no title, so the walk ends.
            if (start < 1) return subjects.distinctBy(Subject::title)

            // The note excludes both bracket characters.
            val note = remaining.substring(start + 1, remaining.length - 1)
            // Prepending keeps notes in their left-to-right order while groups are peeled from the
            // right.
            notes.add(0, body(note))
            remaining = remaining.take(start).trimEnd()
            // Each peeled title carries every note removed so far.
            subjects.add(Subject(remaining, notes.toList()))
        }
        return subjects.distinctBy(Subject::title)
    }

    /**
     * Split points are whitespace and separator positions plus the starts of flatRoleStart
     * matches, with up to 128 tried from the rightmost. A split is kept only when the right side
     * begins with a release lead and as a whole is an import release description; that side is
     * placed before the already-peeled bracket notes.
     */
    private fun subjectsFlat(
        destination: MutableList<Subject>,
        notes: List<String>,
        source: String
    ) {
        val separators = source.indices.filter { source[it].isWhitespace() || source[it] in "" }
        val releases = flatRoleStart.findAll(source).map { it.range.first }.toList()
        for (index in (separators + releases).distinct().sortedDescending().take(128)) {
            val title = source.take(index).trimEnd(*charArrayOf())
            val releaseCandidate = source.substring(index).trimStart(*charArrayOf())
            if (title.isNotBlank() &&
                releaseCandidate.contains(flatReleaseLead) &&
                isImportReleaseDescription(releaseCandidate)
            ) {
                destination.add(Subject(title, listOf(releaseCandidate) + notes))
            }
        }
    }

    private val flatRoleStart = Regex("")
    /**
     * The ^ anchor means contains only succeeds at the start. For example, "v1.2 partial English
     * translation" matches as version prefix "v1.2 ", qualifier "partial ", then "English
     * translation"; an uppercase code such as "HD" before "graphics" is matched case-sensitively.
     */
    private val flatReleaseLead = Regex(
        "(?i)^(?:(?:[vV](?:er)?\\.?\\s*)?[0-9]+(?:\\.[0-9]+)*[a-zA-Z]?[ +_-]*)?" +
            "(?:(?:" +
            "不完全|不完整|完全|完整|主要|简体|繁体|簡體|繁體|" +
            "unofficial|partial|incomplete|full|complete" +
            ")[ _-]*)*" +
            "(?:" +
            "汉化|漢化|翻译|翻譯|修复|修復|花屏|画质|畫質|音效|模型|中文|英文|日文|" +
            "(?:English|Chinese|Japanese|French|German|Spanish|Italian|Korean|Dutch|Portuguese)" +
                "\\s+(?:translation|patch)|" +
            "translation|localization|translator|graphics?|audio|sound|bug|glitch|fix(?:es)?|by\\b|" +
            "(?-i:[A-Z]{2,6})[ +_-]*(?:画质|畫質|音效|模型|graphics?|audio|resolution)" +
        ")"
    )

    data class Subject(val title: String, val notes: List<String>)

    fun isReleaseDescription(value: String): Boolean = releaseDescription(value, forImport = false)
    fun isImportReleaseDescription(value: String): Boolean = releaseDescription(value, forImport = true)
    /**
     * Content wins first, and long unexplained numbers are rejected: "v20211340" has eight digits
     * and no valid date, so it is never a release description.
     */
    private fun releaseDescription(value: String, forImport: Boolean): Boolean {
        val body = body(value)
        return !contentQualifier(body, forImport) &&
            !(isUnexplainedNumber(body) && body.filter(Char::isDigit).length >= 8) &&
            (
                metadata(body, forImport) ||
                    body.matches(credit) ||
                    body.matches(version) ||
                    forImport && body.matches(importCreditRole)
                )
    }

    /**
     * Content notes are never credits. Otherwise the whole note or an attributed title may be
     * registered. Failing that, at least one token must be registered and every token may contain
     * only letters, digits, spaces, underscores, dots or hyphens.
     */
    fun isRegisteredCredit(value: String, annotations: Set<String>): Boolean {
        if (isContentQualifier(value)) return false
        if (annotation(body(value), annotations) || attributedTitle(body(value), annotations)) return true
        val tokens = body(value).split(*charArrayOf())
        return tokens.isNotEmpty() &&
            tokens.any { annotation(it.trim(), annotations) } &&
            tokens.all { token ->
                token.isNotBlank() &&
                    token.all { it.isLetterOrDigit() || it in " _.-" }
            }
    }

    /**
     * A chapter note counts as translation progress only when some note of the same subject is a
     * registered progress credit; the comparison is done in lowercase.
     */
    fun isTranslationProgress(
        value: String,
        notes: List<String>,
        progressCredits: Set<String>
    ): Boolean = body(value).matches(progress) &&
        notes.any { body(it).lowercase() in progressCredits }

    fun isKnownSubjectRelease(value: String): Boolean {
        val body = body(value)
        return body.matches(previewVersion) && (
            body.equals("beta", ignoreCase = true) ||
                body.startsWith("preview", ignoreCase = true) ||
                body.endsWith("", ignoreCase = false) ||
                body.endsWith("", ignoreCase = false)
            )
    }

    /**
     * True when any note survives every release, credit and progress exclusion and still looks
     * like content: a content qualifier, a note with whitespace, an unexplained number, or letters
     * with no digits.
     */
    fun protectsContent(
        subject: Subject,
        annotations: Set<String>,
        progressCredits: Set<String>,
        sameWorkName: (String) -> Boolean
    ): Boolean = subject.notes.any { note ->
        val body = body(note)
        !sameWorkName(body) &&
            !isImportReleaseDescription(body) &&
            !isKnownSubjectRelease(body) &&
            !isRegisteredCredit(body, annotations) &&
            !isTranslationProgress(body, subject.notes, progressCredits) &&
            (
                contentQualifier(body, forImport = true) ||
                    body.any(Char::isWhitespace) ||
                    isUnexplainedNumber(body) ||
                    body.none(Char::isDigit) &&
                    body.any(Char::isLetter) &&
                    !body.matches(Regex(""))
            )
    }

    fun clean(
        source: String,
        known: (String) -> Boolean,
        complete: (String) -> Boolean,
        annotations: Set<String> = emptySet()
    ): String = cleanInternal(source, known, complete, annotations, forImport = false)

    fun cleanForImport(
        source: String,
        known: (String) -> Boolean,
        complete: (String) -> Boolean,
        annotations: Set<String> = emptySet()
    ): String = cleanInternal(source, known, complete, annotations, forImport = true)

    /**
     * Input over 1024 characters comes back unchanged. After site text is stripped, the bracket
     * notes decide three flags: path, for translation evidence; releaseNotes, set only when path
     * holds and every note is release-like; and portable, when both a region and a capacity note
     * are present.
     */
    private fun cleanInternal(
        source: String,
        known: (String) -> Boolean,
        complete: (String) -> Boolean,
        annotations: Set<String>,
        forImport: Boolean
    ): String {
        if (source.length > 1_024) return source

        val withoutSite = siteEnd.replace(siteStart.replaceFirst(source.trim(), ""), "")
        val notes = brackets.findAll(withoutSite).map { body(it.value.drop(1).dropLast(1)) }.toList()
        val flatMatch = flatTranslation.find(withoutSite)
        val path = notes.any {
            it.matches(translation) ||
                it.matches(patch) ||
                it.matches(translationCredit) ||
                it.cleanInternalAttribution(forImport, annotations) ||
                explanation(it, forImport) ||
                it.matches(creditRole)
        } || flatMatch != null
        val releaseNotes = path && notes.none {
            !metadata(it, forImport) &&
                !it.matches(credit) &&
                !it.cleanInternalAttribution(forImport, annotations) &&
                !it.matches(version) &&
                it != "!"
        }
        val portable = notes.any { it.matches(region) } && notes.any { it.matches(capacity) }

        var result = withoutSite
        repeat(8) {
            val previous = result
            // Inside the lambda, result still holds the string being scanned, so the match ranges
            // used for before line up with it.
            result = brackets.replace(result) {
                val note = body(it.value.drop(1).dropLast(1))
                val before = result.take(it.range.first).trimEnd()
                val normalizedFull = brackets.replace(before) { nested ->
                    val body = body(nested.value.drop(1).dropLast(1))
                    if (metadata(body, forImport)) " " else nested.value
                }.trimEnd()
                val parts = note.split(*charArrayOf()).map(String::trim)

                // Order of cases: a note is kept when the title with it, or with nested metadata
                // blanked out, is a complete name; content qualifiers are kept next; release notes
                // are blanked out; a version note is removed only when releaseNotes holds and it
                // is not an unexplained number; a lone "!" is dropped.
                when {
                    note.isNotEmpty() &&
                        (
                            cleanInternalRegistered(known, complete, before + it.value) ||
                                cleanInternalRegistered(known, complete, "$before $note") ||
                                cleanInternalRegistered(known, complete, normalizedFull + it.value) ||
                                cleanInternalRegistered(known, complete, "$normalizedFull $note")
                            ) -> it.value
                    contentQualifier(note, forImport) -> it.value
                    note.isEmpty() ||
                        metadata(note, forImport) ||
                        note.matches(credit) ||
                        forImport &&
                        note.matches(importCreditRole) ||
                        note.cleanInternalAttribution(forImport, annotations) ||
                        attributedTitle(note, annotations) ||
                        dateVersion(note) ||
                        note.matches(version) &&
                        releaseNotes &&
                        !isUnexplainedNumber(note) -> " "
                    // A multi-part note is removed when every part on its own is metadata.
                    parts.size > 1 && parts.all { part -> part.isNotEmpty() && metadata(part, forImport) } -> " "
                    note != "!" -> it.value
                    else -> " "
                }
            }
            if (result == previous) return@repeat
        }

        flatTranslation.find(result.trimEnd())?.let {
            val before = result.take(it.range.first)
            if (before.none { character -> character in "" }) {
                result = result.take(it.range.first)
            }
        }
        // Drops a trailing English translation phrase left after bracket removal.
        result = result.trimEnd().replace(englishTail, "")
        // An author tail is cut when the remaining title is known, when the tail contains a date,
        // or when it begins with a dash.
        authorTail.find(result)?.let {
            val target = result.take(it.range.first).trimEnd(*charArrayOf())
            if (
                known(target) ||
                date.containsMatchIn(it.value) ||
                it.value.trimStart().firstOrNull() in listOf('—', '–', '-')
            ) {
                result = target
            }
        }
        result = result.replace(whitespace, " ").trim(*charArrayOf())
        val tokenMatch = number.replaceFirst(result, "")
        // The leading digits of result, not trailing ones, are read here: "1995 Foo" gives 1995,
        // which blocks removal unless the stripped title is known. With no leading digits the
        // value is null, which falls outside the year range.
        val trailingYear = result.takeWhile(Char::isDigit).toIntOrNull()
        val trailingNumber = portable && result.matches(Regex(""))
        if (tokenMatch != result && !known(result)) {
            if (
                known(tokenMatch) ||
                trailingYear !in (1_900..2_099) &&
                (trailingNumber || portable && tokenMatch.contains(collection))
            ) {
                result = tokenMatch
            }
        }
        Regex("").replaceFirst(result, "").takeIf {
            it != result && known(it)
        }?.let { result = it }
        result = result.trim(*charArrayOf()).ifBlank { result }
        // Fullwidth brackets around the whole result are removed only when the inner text is
        // known.
        if (result.startsWith('【') && result.endsWith('】') && known(result.drop(1).dropLast(1))) {
            result = result.drop(1).dropLast(1)
        }
        // Never returns blank; the original source is the fallback.
        return result.ifBlank { source }
    }

    /**
     * Parts are lowercased, at least one must be registered, and each part must be non-empty, at
     * most 80 characters and limited to letters, digits, spaces, underscores, dots or hyphens. The
     * whole string must not be a content qualifier.
     */
    private fun String.cleanInternalAttribution(
        forImport: Boolean,
        annotations: Set<String>
    ): Boolean {
        val notes = split(*charArrayOf())
            .map { it.trim().lowercase() }
            .takeIf { notes ->
                notes.isNotEmpty() && notes.any { annotation(it, annotations) }
            } ?: return false
        return notes.all { note ->
            note.isNotEmpty() &&
                note.length <= 80 &&
                note.all { it.isLetterOrDigit() || it in " _.-" }
        } && !contentQualifier(this, forImport)
    }

    /**
     * A candidate qualifies directly when complete accepts it. Otherwise the stripped number form
     * qualifies only if stripping changed it and the unstripped candidate is not already known.
     */
    private fun cleanInternalRegistered(
        known: (String) -> Boolean,
        complete: (String) -> Boolean,
        candidate: String
    ): Boolean {
        if (complete(candidate)) return true
        val normalized = number.replaceFirst(candidate, "")
        return normalized != candidate &&
            !known(candidate) &&
            complete(normalized)
    }

    private val flatTranslation = Regex("")
}
