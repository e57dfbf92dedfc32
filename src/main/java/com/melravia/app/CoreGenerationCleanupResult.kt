/*
 * Tallies deletions that succeeded and that failed in one cleanup.
 */
package com.melravia.app

data class CoreGenerationCleanupResult(
    val deleted: Int,
    val failed: Int,
)
