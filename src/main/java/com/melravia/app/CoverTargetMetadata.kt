/*
 * Pairs a local cover target with an optional confirmation and a rejection flag.
 */
package com.melravia.app

internal data class CoverTargetMetadata(
    val target: LocalCoverTarget,
    val confirmation: CoverWorkConfirmation?,
    val contentRejected: Boolean = false,
)
