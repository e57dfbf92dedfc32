/*
 * An immutable value for one save-persistence notice, with its status, timestamps and verification
 * flags. Unless set, durable is false, readable is true and failureCode is null.
 */
package com.melravia.app

data class SavePersistenceNotice(
    val noticeId: String,
    val revision: String,
    val gameId: String,
    val coreId: String?,
    val kind: SavePersistenceNoticeKind,
    val status: SavePersistenceNoticeStatus,
    val sessionId: String,
    val generation: Long,
    val operationId: String,
    val createdAt: Long,
    val updatedAt: Long,
    val pairedRamVerified: Boolean,
    val durable: Boolean = false,
    val readable: Boolean = true,
    val failureCode: String? = null,
    val intendedPayloadSha256: String? = null,
    val intendedProgressSha256: String? = null,
) {
    /**
     * True for PENDING, FAILED and UNVERIFIED. VERIFIED and REVIEWED count as resolved.
     */
    val unresolved: Boolean
        get() = status == SavePersistenceNoticeStatus.PENDING ||
            status == SavePersistenceNoticeStatus.FAILED ||
            status == SavePersistenceNoticeStatus.UNVERIFIED
}
