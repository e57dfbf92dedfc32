/*
 * Holds one core archive's ABI, version, download URL and digest, validated on construction.
 */
package com.melravia.app

internal data class CoreArtifact(
    val abi: String,
    val version: String,
    val downloadUrl: String,
    val archiveSha256: String,
) {
    init {
        // Only ABIs in SUPPORTED_ABIS pass; any failed require throws IllegalArgumentException.
        require(abi in SUPPORTED_ABIS)
        require(version.isNotBlank())
        require(downloadUrl.startsWith("https://"))
        require(archiveSha256.matches(SHA256_PATTERN))
    }

    companion object {
        val SUPPORTED_ABIS = setOf("arm64-v8a", "x86_64")
        private val SHA256_PATTERN = Regex("[0-9A-Fa-f]{64}")
    }
}
