/*
 * Holds the current batch (or null), whether work is running, a single problem reason, and the
 * list of targets.
 */
package com.melravia.app

internal data class LocalCoverBatchViewState(
    val batch: LocalCoverBatch?,
    val busy: Boolean,
    val problem: LocalCoverReason,
    val targets: List<LocalCoverTarget>
)
