/*
 * Confirms a recognised cover subtitle by matching it to a library name that also fits the file
 * name of the single picked image. agreement returns a pair only when exactly one distinct
 * subtitle and name pair survives; otherwise it returns null.
 */
package com.melravia.app

import java.text.Normalizer

class CoverSubtitleBook(
    private val entries: Map<String, List<String>>,
) {
    fun agreement(names: List<String>, lines: List<CoverTextLine>): SubtitleAgreement? {
        val source = names.singleOrNull() ?: return null
        val file = source.substringAfterLast('/')
        val name = file.substringAfterLast('\\')
        val extension = name.substringAfterLast('.', "").lowercase()
        if (extension !in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "avif")) return null
        val base = compact(name.substringBeforeLast('.'))
        val repaired = base.replace(INNER_LETTER, "")
        // If more than one Latin letter sits wedged between Han characters, the name is treated as
        // too noisy to repair.
        if (base.length - repaired.length > 1) return null
        return lines.asSequence()
            .filter { it.confidence in 0.88..1.0 }
            .map { it.text.trim() }
            .distinct()
            .flatMap { subtitle ->
                entries[subtitle].orEmpty().asSequence()
                    .filter { candidate ->
                        val key = compact(candidate)
                        // Example: "勇者X传说.png" repairs to "勇者传说", so a candidate must compact to
                        // exactly that, have at least 4 characters and contain a character in
                        // U+3400–U+9FFF.
                        key.length >= 4 && key == repaired && key.any { it.code in 0x3400..0x9FFF }
                    }
                    .map { SubtitleAgreement(subtitle, it) }
            }
            .distinctBy { it.subtitle to compact(it.libraryName) }
            .singleOrNull()
    }

    /**
     * NFKC folds full-width forms, then whitespace, '_' and '-' are dropped so spacing differences
     * do not block equality.
     */
    private fun compact(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKC)
        .filterNot { it.isWhitespace() || it == '_' || it == '-' }

    companion object {
        // A single Latin letter sitting between two Han characters
        private val INNER_LETTER = Regex("(?<=[\\p{IsHan}])[A-Za-z](?=[\\p{IsHan}])")
    }
}
