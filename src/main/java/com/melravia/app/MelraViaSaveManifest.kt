/*
 * Describes a save package: its game and ROM identity, the exporting core, and the save RAM size
 * and checksum.
 */
package com.melravia.app

data class MelraViaSaveManifest(
    val schemaVersion: Int = 2,
    val appVersion: String,
    val createdAt: Long,
    val gameId: String,
    val romSha256: String?,
    val exportCoreId: String?,
    val exportCoreVersion: String?,
    val saveRamSize: Int,
    val saveRamSha256: String,
    val stateCount: Int = 0,
)
