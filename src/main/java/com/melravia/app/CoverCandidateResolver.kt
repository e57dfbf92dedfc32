/*
 * Ranks cover candidates and decides whether one can be taken automatically or must be confirmed
 * by the user. candidatesFor returns a game's stored candidates, or builds a single
 * libretro-thumbnails candidate from its database title. resolve sorts those candidates by
 * confidence and then by text keys, drops duplicate stable ids, caps the list and picks an
 * outcome.
 */
package com.melravia.app

object CoverCandidateResolver {
    private const val MAX_VISIBLE_CANDIDATES = 12

    fun resolve(candidates: List<CoverCandidate>): CoverCandidateResolution {
        // Sorting runs before distinctBy, so among candidates sharing a stableId the best-ranked
        // one is kept, and the cap of 12 counts only distinct candidates.
        val ordered = candidates.sortedWith(
            compareBy<CoverCandidate> { confidenceRank(it.confidence) }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.canonicalTitle }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.region.orEmpty() }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.sourceId }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.locator.resourceKey }
        ).distinctBy { it.stableId }.take(MAX_VISIBLE_CANDIDATES)
        if (ordered.isEmpty()) return CoverCandidateResolution.Unavailable
        val exact = ordered.filter { it.confidence == CoverCandidateConfidence.EXACT }
        if (exact.size == 1) return CoverCandidateResolution.AutoSelected(exact.single())
        // Two or more EXACT matches are ambiguous, so the whole ordered list is sent for
        // confirmation.
        if (exact.size > 1) return CoverCandidateResolution.ConfirmationRequired(ordered)
        // With no EXACT match, a lone LIKELY candidate is still accepted. A lone HINT, or several
        // non-exact candidates, need confirmation.
        if (ordered.size == 1 && ordered.single().confidence == CoverCandidateConfidence.LIKELY) {
            return CoverCandidateResolution.AutoSelected(ordered.single())
        }
        return CoverCandidateResolution.ConfirmationRequired(ordered)
    }

    fun candidatesFor(game: GameEntry): List<CoverCandidate> {
        // Stored candidates take priority. Without them, a null database title gives an empty
        // list, which resolve turns into Unavailable.
        if (game.coverCandidates.isNotEmpty()) return game.coverCandidates
        val title = game.databaseTitle ?: return emptyList()
        val confidence = if (game.identityMatch == GameIdentityMatch.CRC_EXACT) {
            CoverCandidateConfidence.EXACT
        } else CoverCandidateConfidence.HINT
        val evidence = if (game.identityMatch == GameIdentityMatch.CRC_EXACT) {
            CoverIdentityEvidence.CRC32_SIZE
        } else CoverIdentityEvidence.GAME_CODE
        return listOf(libretroCandidate(title, game.databaseRegion, null, confidence, evidence))
    }

    fun libretroCandidate(
        canonicalTitle: String,
        region: String?,
        language: String?,
        confidence: CoverCandidateConfidence,
        evidence: CoverIdentityEvidence,
        aliases: List<String> = emptyList(),
        languages: List<String> = listOfNotNull(language)
    ) = CoverCandidate(
        canonicalTitle = canonicalTitle,
        region = region,
        language = language,
        aliases = aliases,
        languages = languages,
        sourceId = "libretro-thumbnails",
        sourceLabel = "Libretro Thumbnails",
        confidence = confidence,
        evidence = evidence,
        locator = CoverResourceLocator("libretro-thumbnails", canonicalTitle)
    )

    /**
     * A lower rank sorts first, so EXACT candidates lead the ordered list.
     */
    private fun confidenceRank(value: CoverCandidateConfidence) = when (value) {
        CoverCandidateConfidence.EXACT -> 0
        CoverCandidateConfidence.LIKELY -> 1
        CoverCandidateConfidence.HINT -> 2
    }
}
