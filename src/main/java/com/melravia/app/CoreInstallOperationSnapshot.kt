/*
 * Immutable value for one install: its id, core, cancellation token and progress.
 */
package com.melravia.app

data class CoreInstallOperationSnapshot(
    val operationId: String,
    val coreId: String,
    val cancellation: CoreInstallCancellationToken,
    val progress: CoreInstallProgress
)
