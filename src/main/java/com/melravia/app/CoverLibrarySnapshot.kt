/*
 * Splits cover metadata entries into targets, per-id confirmations and rejected ids, all computed
 * once at construction, and passes the three to the matcher's batch call.
 */
package com.melravia.app

internal class CoverLibrarySnapshot(
    entries: List<CoverTargetMetadata>,
) {
    val targets: List<LocalCoverTarget> = entries.map { it.target }
    /**
     * Entries without a confirmation are skipped, and a repeated target id keeps the last
     * confirmation.
     */
    val confirmations: Map<String, CoverWorkConfirmation> =
        entries.mapNotNull { entry ->
            entry.confirmation?.let { entry.target.id to it }
        }.toMap()
    val contentRejected: Set<String> = entries
        .filter { it.contentRejected }
        .map { it.target.id }
        .toSet()

    fun policy(matcher: LocalCoverNameMatcher): CoverRecognitionPolicy =
        matcher.batch(targets, confirmations, contentRejected)
}
