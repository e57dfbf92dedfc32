package com.melravia.app

import java.io.FileNotFoundException
import java.io.IOException

/** Kinds of cover download failure and when a game's cover may be tried again on its own. */
object CoverRetryPolicy {
    private const val HOUR = 3_600_000L

    /**
     * A stored failure holds back automatic attempts until its retry time, and only while it
     * still describes the same identity, title and catalog version.
     */
    fun canAutoAttempt(
        record: CoverFailureRecord?,
        identityKey: String,
        canonicalTitle: String,
        catalogVersion: String?,
        now: Long,
    ): Boolean = record == null || record.identityKey != identityKey ||
        record.canonicalTitle != canonicalTitle || record.catalogVersion != catalogVersion ||
        now >= record.retryAt

    fun failureRecord(game: GameEntry, error: Throwable, now: Long): CoverFailureRecord {
        val kind = classify(error)
        return CoverFailureRecord(
            identityKey = GameIdentity.from(game).contentKey,
            canonicalTitle = requireNotNull(game.databaseTitle),
            catalogVersion = game.identityCatalogVersion,
            kind = kind,
            attemptedAt = now,
            retryAt = now + when (kind) {
                CoverFailureKind.NETWORK -> HOUR
                CoverFailureKind.NOT_FOUND -> 7 * 24 * HOUR
                CoverFailureKind.INVALID_IMAGE, CoverFailureKind.OTHER -> 24 * HOUR
            },
            summary = error.message.orEmpty().ifBlank { kind.name }.take(160),
        )
    }

    /** Looks through the causes: a missing resource, a failed transfer, a rejected image. */
    fun classify(error: Throwable): CoverFailureKind {
        val causes = generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }.take(8).toList()
        return when {
            causes.any { it is FileNotFoundException } -> CoverFailureKind.NOT_FOUND
            causes.any { it is IOException } -> CoverFailureKind.NETWORK
            causes.any { it is IllegalArgumentException } -> CoverFailureKind.INVALID_IMAGE
            else -> CoverFailureKind.OTHER
        }
    }
}
