/*
 * Identifies a native core build and decides whether saved states from one build can be used with
 * another.
 */
package com.melravia.app

/**
 * Stable identity for a native core build, including the ABI it was built for.
 */
data class CoreBuildIdentity(
    val coreId: String,
    val artifactVersion: String,
    val buildSha256: String?,
    val abi: String,
    val installed: Boolean,
    val stateSchemaVersion: Int = 1,
) {
    init {
        require(coreId.isNotBlank())
        require(artifactVersion.isNotBlank())
        require(abi.isNotBlank())
        require(stateSchemaVersion > 0)
    }

    fun isStateCompatibleWith(other: CoreBuildIdentity): Boolean {
        // A different core id or state schema version always makes the two builds incompatible.
        if (coreId != other.coreId ||
            stateSchemaVersion != other.stateSchemaVersion
        ) {
            return false
        }
        val currentHash = buildSha256.normalizedHash()
        val previousHash = other.buildSha256.normalizedHash()
        // When both hashes normalize to non-null, equal hashes are enough, and otherwise
        // BundledGpsp.stateCompatible decides; if either hash is missing, version and ABI must
        // both match.
        return if (currentHash != null && previousHash != null) {
            currentHash == previousHash || BundledGpsp.stateCompatible(this, other)
        } else {
            artifactVersion == other.artifactVersion && abi == other.abi
        }
    }
}
