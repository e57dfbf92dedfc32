package com.melravia.app

/**
 * Records one failed cover attempt with its failure kind and timestamps. Construction throws on a
 * blank identity or title, a negative attempt time, a retry time earlier than the attempt, or a
 * summary over 160 characters.
 */
data class CoverFailureRecord(
    val identityKey: String,
    val canonicalTitle: String,
    val catalogVersion: String?,
    val kind: CoverFailureKind,
    val attemptedAt: Long,
    val retryAt: Long,
    val summary: String
) {
    init {
        require(identityKey.isNotBlank())
        require(canonicalTitle.isNotBlank())
        require(attemptedAt >= 0 && retryAt >= attemptedAt)
        require(summary.length <= 160)
    }
}
