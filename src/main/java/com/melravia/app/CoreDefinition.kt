/*
 * Describes one core entry: identity, platform, bundled or remote origin, optional archive,
 * download and checksum fields, version, license and capabilities, empty by default.
 */
package com.melravia.app

data class CoreDefinition(
    val id: String,
    val name: String,
    val platform: String,
    val source: Source,
    val archiveAsset: String? = null,
    val downloadUrl: String? = null,
    val sha256: String? = null,
    val artifactVersion: String,
    val license: String,
    val description: String,
    val capabilities: CoreCapabilityProfile = CoreCapabilityProfile.EMPTY,
) {
    enum class Source { BUNDLED, REMOTE }
}
