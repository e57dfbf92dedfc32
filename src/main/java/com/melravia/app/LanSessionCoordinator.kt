/*
 * A lock-guarded state machine moves one LAN session from hosting or discovering through pairing,
 * handshake and readiness to game start. Each transition checks the current phase with require,
 * throwing IllegalArgumentException when called out of order, then swaps in a new snapshot and
 * returns it. A host calls host, transportConnected, beginHandshake and receiveHandshake, then
 * beginGame and markInGame once ready. A client calls discover and select first, then the same
 * steps. disconnect interrupts any active phase, and close resets so a new session can start.
 */
package com.melravia.app

class LanSessionCoordinator {
    /**
     * Volatile so readers can read without the lock; every write happens inside a synchronized
     * method.
     */
    @Volatile
    var snapshot = LanSessionSnapshot()
        private set

    @Synchronized
    fun host(roomId: String, handshake: LanHandshake): LanSessionSnapshot {
        // A new session starts only from OFF or CLOSED; FAILED or DISCONNECTED must be closed
        // first.
        require(snapshot.phase == LanSessionPhase.OFF || snapshot.phase == LanSessionPhase.CLOSED)
        require(handshake.role == LanRole.HOST)
        // Ensures roomId and localHandshake.sessionId agree for a host.
        require(handshake.sessionId == roomId)
        snapshot = LanSessionSnapshot(
            phase = LanSessionPhase.HOSTING,
            role = LanRole.HOST,
            roomId = roomId,
            localHandshake = handshake,
        )
        return snapshot
    }

    @Synchronized
    fun discover(handshake: LanHandshake): LanSessionSnapshot {
        require(snapshot.phase == LanSessionPhase.OFF || snapshot.phase == LanSessionPhase.CLOSED)
        require(handshake.role == LanRole.CLIENT)
        snapshot = LanSessionSnapshot(
            phase = LanSessionPhase.DISCOVERING,
            role = LanRole.CLIENT,
            roomId = handshake.sessionId,
            localHandshake = handshake,
        )
        return snapshot
    }

    @Synchronized
    fun select(endpoint: String): LanSessionSnapshot {
        require(snapshot.phase == LanSessionPhase.DISCOVERING)
        require(endpoint.isNotBlank())
        // The copy keeps role, room and local handshake from discovery.
        snapshot = snapshot.copy(phase = LanSessionPhase.SELECTED, selectedEndpoint = endpoint)
        return snapshot
    }

    @Synchronized
    fun transportConnected(peerId: String): LanSessionSnapshot {
        // Hosts never pass through SELECTED, so both HOSTING and SELECTED lead into PAIRING.
        require(snapshot.phase == LanSessionPhase.HOSTING || snapshot.phase == LanSessionPhase.SELECTED)
        require(peerId.isNotBlank())
        snapshot = snapshot.copy(phase = LanSessionPhase.PAIRING, failure = null)
        return snapshot
    }

    @Synchronized
    fun beginHandshake(): LanSessionSnapshot {
        require(snapshot.phase == LanSessionPhase.PAIRING)
        snapshot = snapshot.copy(phase = LanSessionPhase.HANDSHAKING)
        return snapshot
    }

    @Synchronized
    fun receiveHandshake(remote: LanHandshake): LanSessionSnapshot {
        // A resent handshake equal to the accepted one returns the snapshot unchanged instead of
        // failing the HANDSHAKING check below.
        if (
            snapshot.phase == LanSessionPhase.WAITING_READY &&
            snapshot.remoteHandshake == remote
        ) {
            return snapshot
        }
        require(snapshot.phase == LanSessionPhase.HANDSHAKING)
        // Every path into HANDSHAKING starts at host or discover, which set localHandshake, and
        // later copies keep it.
        val compatibility = LanHandshakeValidator.compare(requireNotNull(snapshot.localHandshake), remote)
        snapshot = if (compatibility.compatible) {
            snapshot.copy(
                phase = LanSessionPhase.WAITING_READY,
                remoteHandshake = remote,
                compatibility = compatibility,
                failure = null,
            )
        } else {
            // An incompatible peer ends in FAILED with the comma-joined compatibility issues in
            // the failure and only a return to the library offered.
            snapshot.copy(
                phase = LanSessionPhase.FAILED,
                remoteHandshake = remote,
                compatibility = compatibility,
                failure = AppFailure("LAN_INCOMPATIBLE", "双方游戏、核心或联机能力不兼容", compatibility.issues.joinToString(","), recoveryActions = listOf(RecoveryAction.RETURN_TO_LIBRARY)),
            )
        }
        return snapshot
    }

    @Synchronized
    fun markLocalProtection(asset: SaveAssetRef): LanSessionSnapshot {
        require(snapshot.phase == LanSessionPhase.WAITING_READY)
        // Other save asset kinds are rejected as local protection.
        require(asset.kind == SaveAssetKind.PROTECTION || asset.kind == SaveAssetKind.BACKUP)
        snapshot = snapshot.copy(localProtection = asset)
        return snapshot
    }

    @Synchronized
    fun markRemoteReady(): LanSessionSnapshot {
        require(snapshot.phase == LanSessionPhase.WAITING_READY)
        // Records readiness without changing phase; beginGame later checks bothReady.
        snapshot = snapshot.copy(remoteReady = true)
        return snapshot
    }

    @Synchronized
    fun beginGame(): LanSessionSnapshot {
        require(snapshot.phase == LanSessionPhase.WAITING_READY)
        // A false bothReady throws with this message and leaves the phase at WAITING_READY.
        require(snapshot.bothReady) { "Both peers must pass compatibility and save protection before launch" }
        snapshot = snapshot.copy(phase = LanSessionPhase.STARTING)
        return snapshot
    }

    @Synchronized
    fun markInGame(): LanSessionSnapshot {
        require(snapshot.phase == LanSessionPhase.STARTING)
        snapshot = snapshot.copy(phase = LanSessionPhase.IN_GAME)
        return snapshot
    }

    @Synchronized
    fun disconnect(code: String, message: String): LanSessionSnapshot {
        // Also allowed from FAILED or DISCONNECTED; the retryable failure replaces any earlier one
        // while role, room and handshakes are kept.
        require(snapshot.phase != LanSessionPhase.OFF && snapshot.phase != LanSessionPhase.CLOSED)
        snapshot = snapshot.copy(
            phase = LanSessionPhase.DISCONNECTED,
            failure = AppFailure(code, message, retryable = true, recoveryActions = listOf(RecoveryAction.RETRY, RecoveryAction.RETURN_TO_LIBRARY)),
        )
        return snapshot
    }

    @Synchronized
    fun close(): LanSessionSnapshot {
        // Allowed from any phase; drops handshakes, failure and protection so host or discover can
        // start afresh.
        snapshot = LanSessionSnapshot(phase = LanSessionPhase.CLOSED)
        return snapshot
    }
}
