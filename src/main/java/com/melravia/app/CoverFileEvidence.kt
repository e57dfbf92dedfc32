/*
 * Splits a cover file name into a cleaned title, a set of "prefix:value" tags and a set of region
 * names, and finds which span of a name is a known title. The private extract turns revision and
 * version markers into tags first. It then cuts language-version labels, together with any
 * translator group just before them, then original and region labels, and last collection notes
 * and empty brackets. The tag helpers read the strings that extract builds. The titles function
 * tests spans from widest to narrowest and keeps one only when the text on each side is a plain
 * note, a credit or a short Latin mark, and the span resolves through the recognized callback,
 * either whole or as a Chinese/Latin pair.
 */
package com.melravia.app

internal object CoverFileEvidence {
    data class Parts(val title: String, val tags: Set<String>, val regions: Set<String>)

    private const val TRANSLATION = "translation:"
    private const val PARTIAL = "progress:partial"
    private const val SUPPORTS = "supports:"
    private const val CHINESE = "zh"
    private const val HANS = "script:hans"
    private const val HANT = "script:hant"
    /**
     * Matches "rev" or "revision" with digits and an optional letter, "rev" plus a separator and
     * one letter, or "v" or "version" with dotted digits. It must not follow a letter or digit,
     * and it must be followed by the end, whitespace or a bracket or dash.
     */
    private val revision = Regex(
        "(?i)(?<![a-z0-9])(?:rev(?:ision)?[ ._-]*(\\d+[a-z]?)" +
            "|rev(?:ision)?[ ._-]+([a-z])|v(?:ersion)?[ ._-]*(\\d+(?:\\.\\d+)*))" +
            "(?=$|[\\s._()\\[\\]【】—–-])"
    )
    /**
     * Same shape as revision, but digit runs are atomic and a version may end in "+", so "v2+"
     * yields the value "2+".
     */
    private val coverRevision = Regex(
        "(?i)(?<![a-z0-9])(?:rev(?:ision)?[ ._-]*((?>\\d+)[a-z]?)" +
            "|rev(?:ision)?[ ._-]+([a-z])|v(?:ersion)?[ ._-]*((?>\\d+(?:\\.\\d+)*)\\+?))" +
            "(?=$|[\\s._()\\[\\]【】—–-])"
    )
    private val languageVersion = Regex(
        "(?i)(?:(?:不完整|不完全|部分|完整|完全)?(?:简体|簡體|繁体|繁體)?" +
            "(?:(?:中文(?:翻[译譯]|[汉漢]化)?|日文原?|英文原?)版|(?:英文翻[译譯]|英[译譯]|[汉漢]化)版?))" +
            "|\\b(?:(?:partial|incomplete|complete|full)\\s+)?(?:chinese|english|japanese|spanish|french|german)" +
            " (?:fan )?translation\\b|\\b(?:japanese|english|chinese) original\\b"
    )
    private val originalLabel = Regex("(?i)原版|\\(\\s*original\\s*\\)|\\[\\s*original\\s*]|\\boriginal (?:version|edition)\\b")
    private val regionLabel = Regex("美版|欧版|歐版|日版|国行版|國行版")
    /**
     * Takes a 1 to 10 letter name ending in 组 or 組 that sits at the very end of the text, allowing
     * trailing spaces.
     */
    private val translator = Regex("(?:^|[\\s._(\\[【—–-])([\\p{IsHan}A-Za-z]{1,10}[组組])\\s*$")
    private val collection = Regex("(?i)(?:\\((?:珍藏|收藏|高清|封面|正面|front|cover|boxart)\\)" +
        "|\\[(?:珍藏|收藏|高清|封面|正面|front|cover|boxart)]" +
        "|【(?:珍藏|收藏|高清|封面|正面|front|cover|boxart)】)")
    private val emptyBrackets = Regex("\\(\\s*\\)|\\[\\s*]|【\\s*】|〔\\s*〕")
    /**
     * Each Han character is its own piece, while Latin letter runs and digit runs form one piece
     * each.
     */
    private val pieces = Regex("[\\p{IsHan}]|[a-zA-Z\u00c0-\u017e]+|\\d+")
    private val chinese = Regex("[\\p{IsHan}]")
    private val markedAuthor = Regex(
        "(?i)^(?:作者\\s*[:：]?\\s*([a-z\\p{IsHan}]{1,20})" +
            "|(?:front |box )?cover\\s+by\\s+([a-z\\p{IsHan}][a-z\\p{IsHan} ._-]{0,28})" +
            "|([a-z\\p{IsHan}]{1,14})\\s*(?:封面特供|封面制作|绘制封面|繪製封面|封面)" +
            "|([a-z]{2,18})\\s+collection)$"
    )
    private val plainNote = Regex(
        "(?i)^(?:中文封面|英文封面|封面|正面|front|cover|boxart|front cover|" +
            "box art|高清|高清封面|收藏|珍藏|原图|原圖)$"
    )
    private val plainTag = Regex("[a-zA-Z]{2,12}")
    /**
     * Only ds and gb are anchored; every other word matches anywhere inside the text, so
     * "supernova" hits "super".
     */
    private val misleading = Regex(
        "(?i)not|demo|hack|patch|remake|remix|version|beta|alpha|prototype|deluxe|mod|" +
            "edition|switch|nds|^ds$|^gb$|gba|gbc|ps[0-9p]?|xbox|gamecube|wii|snes|" +
            "new|super|sequel|back|screen|region|japan|usa|europe|english|japanese|" +
            "chinese|翻译|翻譯|汉化|漢化|改版|攻略|对比|對比|背面|截图|截圖|续作|" +
            "同人|风格|風格|第|版"
    )
    /**
     * Characters that bare strips from both ends.
     */
    private val trimMarks = " \t._-–—、:：《》「」『』!?！？"

    internal fun isOrdinaryCoverNote(value: String): Boolean =
        plainNote.matches(value) || markedAuthor.matches(value)

    // True when some run of consecutive pieces of the credit is a recognized title.
    fun hasTitleInCredit(credit: String, recognized: (String) -> Boolean): Boolean {
        // Tries every start and end pair of pieces, so n pieces cost n(n+1)/2 calls to recognized.
        // The separators between pieces stay in the substring; an empty credit gives false.
        val items = pieces.findAll(credit).toList()
        return items.indices.any { start ->
            (start until items.size).any { end ->
                recognized(credit.substring(items[start].range.first, items[end].range.last + 1))
            }
        }
    }

    fun extract(input: String): Parts = extract(input, revision)

    fun extractForCover(input: String): Parts = extract(input, coverRevision)

    private fun extract(input: String, revision: Regex): Parts {
        val tags = linkedSetOf<String>()
        val regions = linkedSetOf<String>()
        var cleaned = revision.replace(input) { match ->
            val value = match.groupValues.drop(1).first { it.isNotEmpty() }.lowercase()
            // Group 3 is the version branch, so "v1.2" gives "ver:1.2" and "Rev B" gives "rev:b".
            val prefix = when {
                match.groupValues[3].isEmpty() -> "rev:"
                else -> "ver:"
            }
            tags += "$prefix$value"
            " "
        }
        // Walk backwards so earlier ranges stay valid while labels are cut out.
        var cutFrom = cleaned.length
        languageVersion.findAll(cleaned).toList().asReversed().forEach { match ->
            // A label inside a group name that was already cut out together with a later label is skipped.
            if (match.range.last >= cutFrom) return@forEach
            val label = match.value
            val prefix = cleaned.substring(0, match.range.first)
            val source = translator.find(prefix)
            // For "某某汉化组 中文版" the group name ends the prefix, so the cut starts at the group
            // rather than at the label.
            val sourceRange = source?.groups?.get(1)?.range ?: match.range
            val replaceStart = sourceRange.first
            // 組 is folded to 组, so both spellings give one tag.
            source?.let { tags += "group:${it.groupValues[1].replace('組', '组')}" }
            // The first test that holds wins: "日文原版" gives ja, "英文翻译版" gives en, "partial japanese
            // translation" falls to the japanese test, and "简体中文版" falls through to zh.
            val language = when {
                label.startsWith("日") || label.startsWith("Japanese", true) -> "ja"
                label.contains("英") || label.contains("english", true) -> "en"
                label.contains("japanese", true) -> "ja"
                label.contains("spanish", true) -> "es"
                label.contains("french", true) -> "fr"
                label.contains("german", true) -> "de"
                else -> CHINESE
            }
            tags += SUPPORTS + language
            if (Regex("(?i)不完整|不完全|部分|partial|incomplete").containsMatchIn(label)) {
                tags += PARTIAL
            }
            if (label.contains("原版") || label.endsWith("original", true)) {
                tags += "original"
            }
            // "中文版" adds only supports:zh, while "汉化版" also adds translation:zh.
            if (label.contains("化") || label.contains('译') || label.contains('譯') || label.contains("translation", true)) {
                tags += TRANSLATION + language
            }
            if (label.contains("繁")) {
                tags += HANT
            }
            if (label.contains("简") || label.contains("簡")) {
                tags += HANS
            }
            // Replaces from the group or label start to the label end with one space; cutFrom then
            // marks this start for the skip test above.
            cleaned = cleaned.replaceRange(replaceStart, match.range.last + 1, " ")
            cutFrom = replaceStart
        }
        cleaned = originalLabel.replace(cleaned) { tags += "original"; " " }
        cleaned = regionLabel.replace(cleaned) { match ->
            val value = match.value.first()
            regions += when (value) {
                '美' -> "usa"
                '日' -> "japan"
                '国', '國' -> "china"
                else -> "europe"
            }
            " "
        }
        return Parts(
            title = emptyBrackets.replace(collection.replace(cleaned, " "), " ").trim(),
            tags = tags,
            regions = regions,
        )
    }

    fun genericTranslation(tags: Set<String>): Boolean {
        // Needs exactly one supports tag; none or several give false.
        val language = tags.singleOrNull { it.startsWith(SUPPORTS) }
            ?.substringAfter(':')
            ?: return false
        // For example {supports:zh, translation:zh, script:hans} is true, but adding rev:1 makes
        // it false.
        return tags.all {
            it == "$SUPPORTS$language" || it == "$TRANSLATION$language" || it == PARTIAL ||
                language == CHINESE && (it == HANS || it == HANT)
        }
    }

    internal fun languageTags(tags: Set<String>): Set<String> =
        tags.filterTo(HashSet()) { it.startsWith(SUPPORTS) }

    fun conflicting(tags: Set<String>): Boolean {
        // A clash is "original" with any translation tag, or two other tags sharing the part
        // before the colon, such as rev:1 and rev:2.
        if ("original" in tags && tags.any { it.startsWith(TRANSLATION) }) return true
        return tags.filterNot { it.startsWith(SUPPORTS) }.groupBy { it.substringBefore(':') }
            .any { it.value.size > 1 }
    }

    fun bilingualPairs(title: String): List<Pair<String, String>> {
        val items = pieces.findAll(title).toList()
        // Splits at each border between a Han piece and a non-Han piece, so "塞尔达 Zelda" gives
        // ("塞尔达", "Zelda"), and a digit after Han also splits.
        return items.zipWithNext().mapNotNull { (left, right) ->
            if (chinese.containsMatchIn(left.value) == chinese.containsMatchIn(right.value)) return@mapNotNull null
            title.take(left.range.last + 1).bare() to title.substring(right.range.first).bare()
        }
    }

    // Looks for the widest span whose surrounding text is only notes or credits
    // and that resolves to a recognized title.
    fun titles(
        input: String,
        recognized: (String) -> Boolean,
        protectedText: (String) -> Boolean,
    ): List<String> {
        val value = input.trim()
        // Input longer than 256 characters, or a whole input that is already recognized, is
        // returned unchanged.
        if (recognized(value) || value.length > 256) return listOf(value)
        // Unlike pieces, this also counts kana runs as pieces.
        val items = Regex("[\\p{IsHan}]|[\\p{IsHiragana}\\p{IsKatakana}ー]+|[a-zA-Z\u00c0-\u017e]+|\\d+")
            .findAll(value).toList()
        // With more than 42 pieces the nested span search is skipped.
        if (items.isEmpty() || items.size > 42) return listOf(value)
        val starts = items.map { it.range.first }
        val ends = items.map { it.range.last + 1 }
        // Starts go forward and ends from the widest, so the first hit is the widest span from the
        // earliest start.
        starts.forEach { start ->
            val before = value.take(start)
            for (end in ends.asReversed()) {
                // Ends are in falling order, so no later end can pass this start.
                if (end <= start) break
                var cutEnd = end
                // The candidate takes the spaces and punctuation after its last piece, so the
                // after text begins at a letter or digit.
                while (cutEnd < value.length && !value[cutEnd].isLetterOrDigit()) cutEnd++
                val candidate = value.substring(start, cutEnd)
                val after = value.substring(cutEnd)
                if (contextualHint(protectedText, before, true, candidate) &&
                    contextualHint(protectedText, after, false, candidate)
                ) {
                    identities(recognized, candidate).takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
        }
        return listOf(value)
    }

    private fun contextualHint(
        protectedText: (String) -> Boolean,
        hint: String,
        prefix: Boolean,
        parsed: String,
    ): Boolean {
        val clean = hint.bare()
        // An empty side or a plain note is always accepted.
        if (clean.isEmpty() || plainNote.matches(clean)) return true
        // In a credit, the first captured name must be neither protected nor hold a misleading
        // word.
        markedAuthor.matchEntire(clean)?.groupValues?.drop(1)
            ?.firstOrNull { it.isNotBlank() }
            ?.let { return !protectedText(it) && !misleading.containsMatchIn(it) }
        // A short Latin tag in front of a mostly Chinese title may be a collector's mark.
        if (prefix && plainTag.matches(clean)) {
            // The title must begin with a Han character and hold at least four of them.
            if (chinese.matches(parsed.take(1)) && chinese.findAll(parsed).count() >= 4 &&
                !misleading.containsMatchIn(clean)
            ) {
                return !protectedText(clean)
            }
        }
        // Anything else, including any Latin tag after the title, rejects the span.
        return false
    }

    private fun identities(
        recognized: (String) -> Boolean,
        value: String,
    ): List<String> {
        if (recognized(value)) return listOf(value)
        // Otherwise the first Chinese/Latin split whose two halves are both recognized gives two
        // titles; with none, the list is empty.
        return bilingualPairs(value).firstNotNullOfOrNull { (first, second) ->
            if (!recognized(first) || !recognized(second)) null
            else listOf(first, second)
        }.orEmpty()
    }

    private fun String.bare(): String {
        val start = indexOfFirst { it !in trimMarks }
        // Text made only of trim marks becomes empty.
        if (start == -1) return ""
        val end = indexOfLast { it !in trimMarks }
        return substring(start, end + 1)
    }
}
