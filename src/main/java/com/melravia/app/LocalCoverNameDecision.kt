/*
 * Holds one chosen target or several candidates, together with a reason and a flag for whether
 * text is needed.
 */
package com.melravia.app

data class LocalCoverNameDecision(
    val target: LocalCoverTarget? = null,
    val reason: LocalCoverReason,
    val needsText: Boolean = false,
    val candidates: List<LocalCoverTarget> = emptyList()
) {
    /**
     * A non-empty candidate list takes priority. Otherwise this returns the single target, or an
     * empty list when that target is null.
     */
    val targets: List<LocalCoverTarget> get() = if (candidates.isEmpty()) listOfNotNull(target) else candidates
}
