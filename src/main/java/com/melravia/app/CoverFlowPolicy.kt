/*
 * Turns a game's cover candidates into a final resolution and decides which flow states may
 * resume. It also supplies a display label for each confidence level, and gates network use on
 * connectivity and consent to metered traffic.
 */
package com.melravia.app

object CoverFlowPolicy {
    fun resolution(game: GameEntry): CoverCandidateResolution {
        val candidates = CoverCandidateResolver.candidatesFor(game)
        // A candidate the user chose earlier, matched by stableId, overrides the ranking.
        candidates.firstOrNull { it.stableId == game.selectedCoverCandidateId }
            ?.let { return CoverCandidateResolution.AutoSelected(it) }
        val resolved = CoverCandidateResolver.resolve(candidates)
        // Ambiguous matches fall back to the top-ranked candidate.
        if (resolved is CoverCandidateResolution.ConfirmationRequired) {
            // resolve only returns ConfirmationRequired with a non-empty list, so first() is the
            // top-ranked candidate.
            return CoverCandidateResolution.AutoSelected(resolved.candidates.first())
        }
        return resolved
    }

    fun canResume(result: CoverFlowResult, now: Long) = when (result.state) {
        CoverFlowState.QUEUED, CoverFlowState.MATCHING, CoverFlowState.CHOICE,
        CoverFlowState.OFFLINE, CoverFlowState.CONSENT -> true
        // These states resume only once now reaches retryAt. With retryAt 5000, a now of 4999
        // gives false and 5000 gives true.
        CoverFlowState.RETRY, CoverFlowState.FAILED -> now >= result.retryAt
        else -> false
    }

    fun confidence(candidate: CoverCandidate) = when (candidate.confidence) {
        CoverCandidateConfidence.EXACT -> "CRC 精确匹配"
        CoverCandidateConfidence.LIKELY -> "可能匹配（代码与容量），可重新选择或上传"
        CoverCandidateConfidence.HINT -> "代码提示匹配"
    }

    /**
     * Being offline always blocks network use, and a metered connection also needs consent.
     */
    fun networkAllowed(online: Boolean, metered: Boolean, consent: Boolean) = online && (!metered || consent)
}
