/*
 * Compares the local handshake with a remote one field by field. It collects every incompatibility
 * it finds into the result rather than stopping at the first.
 */
package com.melravia.app

object LanHandshakeValidator {
    fun compare(local: LanHandshake, remote: LanHandshake): LanCompatibilityResult {
        // A linked set keeps the issues in the order the checks below run and holds each issue at
        // most once.
        val issues = linkedSetOf<LanCompatibilityIssue>()
        if (local.sessionId != remote.sessionId) issues.add(LanCompatibilityIssue.SESSION_MISMATCH)
        if (local.role == remote.role) issues.add(LanCompatibilityIssue.ROLE_CONFLICT)
        // The nonce defaults to peerId, so two handshakes left at that default with equal peer ids
        // are flagged here.
        if (local.nonce == remote.nonce) issues.add(LanCompatibilityIssue.NONCE_REUSE)
        if (local.protocolVersion != remote.protocolVersion) {
            issues.add(LanCompatibilityIssue.PROTOCOL_MISMATCH)
        }
        if (local.compatibilityProfileId != remote.compatibilityProfileId) {
            issues.add(LanCompatibilityIssue.PROFILE_MISMATCH)
        }
        val localRom = local.game.sha256
        val remoteRom = remote.game.sha256
        // A missing hash on either side reports incomplete identity rather than a mismatch. Hashes
        // that are present match regardless of letter case.
        if (localRom == null || remoteRom == null) {
            issues.add(LanCompatibilityIssue.GAME_IDENTITY_INCOMPLETE)
        } else if (!localRom.equals(remoteRom, ignoreCase = true)) {
            issues.add(LanCompatibilityIssue.ROM_MISMATCH)
        }
        val localCore = local.core.buildSha256
        val remoteCore = remote.core.buildSha256
        // Core builds match only when the core id, the ABI and the case-insensitive hash all
        // agree.
        if (localCore == null || remoteCore == null) {
            issues.add(LanCompatibilityIssue.CORE_BUILD_INCOMPLETE)
        } else if (
            local.core.coreId != remote.core.coreId ||
            local.core.abi != remote.core.abi ||
            !localCore.equals(remoteCore, ignoreCase = true)
        ) {
            issues.add(LanCompatibilityIssue.CORE_BUILD_MISMATCH)
        }
        if (local.capabilities.netpacketProtocolVersion != remote.capabilities.netpacketProtocolVersion) {
            issues.add(LanCompatibilityIssue.NETPACKET_MISMATCH)
        }
        if (!local.capabilities.rfuSupported || !remote.capabilities.rfuSupported) {
            issues.add(LanCompatibilityIssue.RFU_UNAVAILABLE)
        }
        // If either side has a maxPeers of 1 or less, the issue is flagged.
        if (local.capabilities.maxPeers < 2 || remote.capabilities.maxPeers < 2) {
            issues.add(LanCompatibilityIssue.PEER_CAPACITY_UNSUPPORTED)
        }
        return LanCompatibilityResult(issues)
    }
}
