/*
 * Holds one save-persistence try: its game, optional core, kind, session, generation and
 * operation, plus optional intended payload and progress digests.
 */
package com.melravia.app

data class SavePersistenceAttempt(
    val gameId: String,
    val coreId: String?,
    val kind: SavePersistenceNoticeKind,
    val sessionId: String,
    val generation: Long,
    val operationId: String,
    val intendedPayloadSha256: String?,
    val intendedProgressSha256: String?,
    val noticeId: String?,
    val ownsRecord: Boolean,
    val noticeRevision: String? = null,
)
