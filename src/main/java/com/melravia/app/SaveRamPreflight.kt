/*
 * Groups source and core sizes, a compatibility result and a SHA-256 hex string.
 */
package com.melravia.app

data class SaveRamPreflight(
    val sourceSize: Int,
    val coreSize: Int,
    val compatibility: SaveRamCompatibility,
    val checksumSha256: String
)
