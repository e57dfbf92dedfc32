/*
 * Holds a ROM's metadata together with its sha256 string and size.
 */
package com.melravia.app

data class VerifiedGbaRom(
    val metadata: GbaRomMetadata,
    val sha256: String,
    val size: Long
)
