/*
 * Removes release annotations (translation tags, versions and revisions, ROM sizes, region or
 * language codes, translator credits) from game titles. `clean` peels bracketed groups that
 * `known` accepts, then cuts a trailing bare version run and an English-translation suffix, and
 * finally collapses spaces. `known` rejects any text with a modification marker, so those brackets
 * stay.
 */
package com.melravia.app

import java.text.Normalizer

/** Removes release annotations from game names only when every annotation is recognized. */
object GameNameAnnotationPolicy {
    private const val TRANSLATION =
        "(?:(?:不完全|不完整|完全|完整|半|简体|繁体|簡體|繁體|中文)?" +
            "(?:汉化|漢化|翻译|翻譯)(?:测试版?|測試版?|修正版?|版|补丁|補丁)?|" +
            "(?:简体|繁体|簡體|繁體)?中文版|英文版|日文版|简体版|繁体版|簡體版|繁體版)"
    private const val VERSION =
        "Rev[ .]+[0-9.]+|v[0-9]+(?:\\.[0-9]+)*|[0-9]+(?:\\.[0-9]+)?\\s*(?:Mb|MB|Mbit|Mbyte|Gb|GB)|" +
            "Beta(?:[ .]+[0-9.]+)?|测试版?|" +
            "translation|partial (?:English )?translation|English translation|" +
            "T\\+?(?:Eng|En|Chi|Chs|Cht|Jpn)(?:[ .vV]+[0-9.]+)?|(?:中文|英文|日文)语音[0-9.]*"
    /**
     * Whole-string match of whitespace-separated version or translation tokens; "v1.1 Beta 2" is
     * one v-token followed by one Beta-token.
     */
    private val translation = Regex("(?i)^(?:$VERSION|$TRANSLATION)(?:\\s+(?:$VERSION|$TRANSLATION))*$")
    /**
     * The lookbehind stops a cut inside a word: "Abcv1.2" gives no match, while "Game v1.2" yields
     * "v1.2".
     */
    private val flatSuffix = Regex("(?i)(?<![\\p{IsLatin}0-9])(?:$VERSION)(?:\\s+(?:$VERSION))*$")
    private val englishSuffix = Regex("(?i)[ _—–-]+(?:partial (?:English )?translation|English translation)$")
    private val metadata = Regex(
        "(?i)^(?:USA|Europe|Japan|China|World|US|EU|JP|CN|UK|En|Ja|Zh|Fr|De|Es|" +
            "It|Ko|简体中文|繁体中文|簡體中文|繁體中文|简体|繁体|簡體|繁體|中文|" +
            "英文|日文|简|簡|繁|中|英|日|$VERSION)$",
    )
    /**
     * Searched anywhere in the text and case-insensitively; one hit makes `known` false.
     */
    private val modified = Regex("(?i)(?:hack|mod|endless|megami|vision)|改|版")
    /**
     * Matches only innermost groups of 1 to 80 characters with no bracket inside; the opening and
     * closing kinds need not pair.
     */
    private val brackets = Regex("[\\[(（【]([^\\[\\]()（）【】]{1,80})[\\]）)】]")
    private val site = Regex("^[^\\[]{1,40}\\.(?:com|org|net)\\]\\s*")
    private val whitespace = Regex("\\s{2,}")
    private val credit = Regex("(?i)^(?:translated by .+|精..汉化组|汉化组|\\[A\\].+翻译\\[/A\\])$")

    private fun known(raw: String): Boolean {
        // NFKC comes first so full-width letters and digits meet the ASCII patterns. Each
        // single-space part may also match alone, so "Japan v1.1" passes, but a double space
        // leaves an empty part and fails.
        val value = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        return !modified.containsMatchIn(value) &&
            (translation.matches(value) || metadata.matches(value) || credit.matches(value) ||
                value.split(' ').map(String::trim).let { parts ->
                    parts.size > 1 && parts.all { it.isNotEmpty() && (translation.matches(it) || metadata.matches(it)) }
                })
    }

    /** Strips recognized annotations from [source]; returns [source] unchanged if nothing would remain. */
    fun clean(source: String): String {
        var value = site.replaceFirst(source.replace('\uFFFD', ' ').trim(), "")
        // Nested brackets are peeled one layer per pass.
        for (pass in 0 until 8) {
            // A known or empty group becomes one space, while an unknown group is kept. Its outer
            // bracket then can never match, and "Game [(USA) v1.0]" needs two passes.
            val next = brackets.replace(value) { match ->
                match.value.drop(1).dropLast(1).trim().takeIf { it.isEmpty() || known(it) }?.let { " " }
                    ?: match.value
            }
            if (next == value) { value = next; break }
            value = next
        }
        flatSuffix.find(value.trimEnd())?.let {
            // The cut is skipped when an opening bracket comes earlier, so "Game (Hack) v1.1"
            // keeps "v1.1".
            if (value.take(it.range.first).none { char -> char in "(（【[" }) {
                value = value.take(it.range.first)
            }
        }
        value = englishSuffix.replace(value.trimEnd(), "")
        // Returns the untouched source if nothing remains.
        return whitespace.replace(value, " ").trim(' ').ifBlank { source }
    }
}
