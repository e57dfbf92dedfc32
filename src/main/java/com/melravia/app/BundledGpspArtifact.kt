/*
 * Holds one ABI's core archive path, its hash and the accepted binary hashes.
 */
package com.melravia.app

data class BundledGpspArtifact(
    val abi: String,
    val archive: String,
    val archiveSha256: String,
    val binarySha256: String,
    val previousBinarySha256: String,
    val additionalCompatibleBinarySha256: Set<String> = emptySet(),
)
