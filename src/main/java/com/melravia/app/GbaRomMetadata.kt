/*
 * Holds header fields read from a GBA ROM, with optional CRC32 and SHA-1 hashes.
 */
package com.melravia.app

data class GbaRomMetadata(
    val internalTitle: String?,
    val gameCode: String?,
    val makerCode: String?,
    val version: Int,
    val headerValid: Boolean,
    val crc32: String? = null,
    val sha1: String? = null,
)
