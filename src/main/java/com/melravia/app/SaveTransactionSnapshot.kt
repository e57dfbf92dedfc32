package com.melravia.app

/**
 * Only operationId and phase are required; ref and failure default to null.
 */
data class SaveTransactionSnapshot(
    val operationId: String,
    val phase: SaveTransactionPhase,
    val ref: SaveAssetRef? = null,
    val failure: AppFailure? = null
)
