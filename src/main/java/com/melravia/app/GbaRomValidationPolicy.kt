/*
 * Accepts non-null metadata that has a non-blank game code or a valid header.
 */
package com.melravia.app

object GbaRomValidationPolicy {
    fun accepts(metadata: GbaRomMetadata?): Boolean =
        metadata != null && (!metadata.gameCode.isNullOrBlank() || metadata.headerValid)
}
