/*
 * Immutable snapshot of one LAN session: phase, role, room, both handshakes, their compatibility,
 * readiness and any failure.
 */
package com.melravia.app

data class LanSessionSnapshot(
    val phase: LanSessionPhase = LanSessionPhase.OFF,
    val role: LanRole? = null,
    val roomId: String? = null,
    val selectedEndpoint: String? = null,
    val localHandshake: LanHandshake? = null,
    val remoteHandshake: LanHandshake? = null,
    val compatibility: LanCompatibilityResult? = null,
    val localProtection: SaveAssetRef? = null,
    val remoteReady: Boolean = false,
    val failure: AppFailure? = null,
) {
    val localReady: Boolean get() = localProtection != null
    /**
     * True only with a local protection, a ready peer and a compatibility result marked
     * compatible; null compatibility counts as false.
     */
    val bothReady: Boolean get() = localReady && remoteReady && compatibility?.compatible == true
}
