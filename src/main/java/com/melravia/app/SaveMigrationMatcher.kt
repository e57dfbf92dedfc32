/*
 * Picks the single candidate a save belongs to, or null when the evidence is missing or ambiguous.
 * select asks GbaSaveIdentity once per candidate and drops mismatched and damaged ones. It then
 * narrows the rest by exact hash, by code or title, by identity match and finally by the file name
 * as reduced by normalized.
 */
package com.melravia.app

import java.text.Normalizer
import java.util.Locale

object SaveMigrationMatcher {
    data class Candidate(
        val id: String,
        val names: List<String>,
        val hash: String? = null,
        val target: GbaSaveIdentity.Target = GbaSaveIdentity.Target()
    )

    fun normalized(value: String): String {
        /**
         * For example, "saves/Emerald.gba.sav" loses the folder, then both known extensions in
         * turn, and ends as "emerald".
         */
        var text = value.substringAfterLast('/').substringAfterLast('\\').trim()
        while (text.substringAfterLast('.', "").lowercase() in
            setOf("sav", "srm", "gba", "sps", "xps", "gsv", "bin")) {
            text = text.substringBeforeLast('.')
        }
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
    }

    fun select(
        bytes: ByteArray,
        name: String,
        candidates: List<Candidate>,
        hash: String? = null,
        code: String = "",
        title: String = ""
    ): String? {
        val assessments = candidates.associateWith { candidate ->
            GbaSaveIdentity.assess(bytes, candidate.target).decision
        }
        // Candidates whose save is a hard mismatch or damaged never enter the pool.
        val eligible = candidates.filter {
            assessments[it] !in setOf(GbaSaveIdentity.Decision.MISMATCH, GbaSaveIdentity.Decision.DAMAGED)
        }
        if (!hash.isNullOrBlank()) {
            val exact = eligible.filter { it.hash.equals(hash, ignoreCase = true) }
            // Several hash matches return null at once instead of falling through to weaker
            // checks, while no match falls through.
            if (exact.isNotEmpty()) return exact.singleOrNull()?.id
        }
        // A non-blank code takes precedence, so the title is used only when the code is blank.
        val sameCode = if (code.isNotBlank()) eligible.filter { it.target.code == code }
            else if (title.isNotBlank()) eligible.filter { it.target.title == title }
            else eligible
        if ((code.isNotBlank() || title.isNotBlank()) && sameCode.size == 1) return sameCode.single().id
        val identified = sameCode.filter { assessments[it] == GbaSaveIdentity.Decision.MATCH }
        // Name matching uses only identity matches when there are any, and otherwise every
        // candidate left after the code or title filter.
        val withIdentity = identified.takeIf { it.isNotEmpty() } ?: sameCode
        if (identified.size == 1) return identified.single().id
        val clean = normalized(name).ifEmpty { return null }
        return withIdentity.filter { it.names.any { n -> normalized(n) == clean } }.singleOrNull()?.id
    }
}
