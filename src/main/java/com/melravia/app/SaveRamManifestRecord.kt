/*
 * Holds the manifest fields; schemaVersion defaults to the policy's current version.
 */
package com.melravia.app

data class SaveRamManifestRecord(
    val gameId: String,
    val byteSize: Int,
    val checksumSha256: String,
    val writtenAt: Long,
    val schemaVersion: Int = SaveRamManifestPolicy.SCHEMA_VERSION
)
