/*
 * Holds the bytes to restore with their digest, plus the digest the current save is expected to
 * have.
 */
package com.melravia.app

data class SaveRamUndoPoint(
    val reason: String,
    val createdAt: Long,
    val targetBytes: ByteArray,
    val targetChecksumSha256: String,
    val expectedCurrentChecksumSha256: String
)
