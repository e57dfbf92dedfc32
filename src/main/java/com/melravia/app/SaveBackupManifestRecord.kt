/*
 * Holds the manifest fields that SaveBackupManifestPolicy creates, encodes and validates.
 */
package com.melravia.app

data class SaveBackupManifestRecord(
    val createdAt: Long,
    val byteSize: Int,
    val checksumSha256: String,
    val schemaVersion: Int = 1
)
