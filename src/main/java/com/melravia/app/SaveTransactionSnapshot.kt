package com.melravia.app

/**
 * Only operationId and phase are required; asset and failure default to null.
 */
data class SaveTransactionSnapshot(
    val operationId: String,
    val phase: SaveTransactionPhase,
    val asset: SaveAssetRef? = null,
    val failure: AppFailure? = null
)
