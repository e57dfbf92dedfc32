/*
 * Pairs the active and previous core artifact's hash, version, ABI, source and install time with a
 * build status and an orphan count.
 */
package com.melravia.app

data class CoreGenerationSnapshot(
    val status: CoreCatalogBuildStatus,
    val activeArtifactSha256: String?,
    val previousArtifactSha256: String?,
    val activeArtifactVersion: String? = null,
    val previousArtifactVersion: String? = null,
    val activeAbi: String? = null,
    val previousAbi: String? = null,
    val activeSourceUrl: String? = null,
    val previousSourceUrl: String? = null,
    val activeInstalledAt: Long? = null,
    val previousInstalledAt: Long? = null,
    val orphanCount: Int = 0
) {
    /**
     * Only a previous hash is required here; the other previous fields may still be null.
     */
    val canRollback: Boolean get() = previousArtifactSha256 != null
}
