/*
 * Holds one cover candidate whose constructor rejects blank text fields and malformed language
 * tags, and derives stableId from a subset of fields on first access.
 */
package com.melravia.app

import java.security.MessageDigest

data class CoverCandidate(
    val canonicalTitle: String,
    val region: String?,
    val language: String?,
    val aliases: List<String> = emptyList(),
    val languages: List<String> = listOfNotNull(language),
    val sourceId: String,
    val sourceLabel: String,
    val confidence: CoverCandidateConfidence,
    val evidence: CoverIdentityEvidence,
    val locator: CoverResourceLocator,
) {
    // Hex-encoded SHA-256 of the identifying fields, joined by the unit separator.
    val stableId: String by lazy {
        // Aliases, languages, label, confidence and evidence are left out, so candidates differing
        // only there share an id; a null region hashes like an empty one.
        val joined = listOf(
            canonicalTitle,
            region.orEmpty(),
            language.orEmpty(),
            sourceId,
            locator.provider,
            locator.resourceKey,
        ).joinToString(separator = "\u001F")
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        MessageDigest.getInstance("SHA-256")
            .digest(joined.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }

    init {
        require(canonicalTitle.isNotBlank())
        require(sourceId.isNotBlank())
        require(sourceLabel.isNotBlank())
        // Tags such as "en" or "pt-BR" pass; "EN" or "en-us" throw IllegalArgumentException.
        language?.let { require(Regex("[a-z]{2,3}(?:-[A-Z]{2})?").matches(it)) }
        aliases.forEach { require(it.isNotBlank()) }
        languages.forEach { require(Regex("[a-z]{2,3}(?:-[A-Z]{2})?").matches(it)) }
    }
}
