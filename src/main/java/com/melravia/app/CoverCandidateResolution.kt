/*
 * Result of resolving cover candidates: a single candidate, a list needing confirmation, or
 * nothing available.
 */
package com.melravia.app

sealed interface CoverCandidateResolution {
    data class AutoSelected(val candidate: CoverCandidate) : CoverCandidateResolution
    data class ConfirmationRequired(val candidates: List<CoverCandidate>) : CoverCandidateResolution
    data object Unavailable : CoverCandidateResolution
}
