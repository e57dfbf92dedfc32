/*
 * Describes one side of a LAN session handshake: identity, game, core build and capabilities. The
 * init block rejects a non-positive version and any blank string when the object is built.
 */
package com.melravia.app

data class LanHandshake(
    val protocolVersion: Int,
    val sessionId: String,
    val peerId: String,
    val role: LanRole,
    val game: GameIdentity,
    val core: CoreBuildIdentity,
    val capabilities: LanCapabilities,
    val nonce: String = peerId,
    val appBuild: String = "unknown",
    val compatibilityProfileId: String = "gba-rfu-v1"
) {
    init {
        require(protocolVersion > 0)
        require(sessionId.isNotBlank())
        require(peerId.isNotBlank())
        require(nonce.isNotBlank())
        require(appBuild.isNotBlank())
        require(compatibilityProfileId.isNotBlank())
    }
}
