/*
 * Runs the control-message handshake of a LAN session and keeps the LanSessionCoordinator and its
 * callbacks in step. onTransportConnected sends Hello, and the peer's Hello leads to a save
 * protection and a Ready. When both sides are ready, the host sends Start with dataPort, while the
 * client begins only on receiving Start; each side then reports onReadyForData. Public entry
 * points are synchronized and drop message ids they have already seen. Every failure path goes
 * through disconnect, which updates the coordinator, publishes the snapshot and reports any
 * failure.
 */
package com.melravia.app

class LanControlSessionEngine(
    private val coordinator: LanSessionCoordinator,
    private val localHandshake: LanHandshake,
    private val saveCoordinator: SaveCoordinator,
    private val currentState: () -> ByteArray,
    private val sender: LanControlSender,
    private val callbacks: Callbacks,
    private val dataPort: Int = 23666,
) {
    interface Callbacks {
        fun onStateChanged(snapshot: LanSessionSnapshot)
        fun onReadyForData(role: LanRole, dataPort: Int)
        fun onDisconnected(failure: AppFailure)
    }

    /**
     * Ids of recently handled messages, in arrival order and capped at MAX_HANDLED_MESSAGES by
     * remember().
     */
    private val handledMessages = linkedSetOf<String>()

    @Synchronized
    fun onTransportConnected(remotePeerId: String) {
        coordinator.transportConnected(remotePeerId)
        coordinator.beginHandshake()
        callbacks.onStateChanged(coordinator.snapshot)
        send(LanControlMessage.Hello(LanControlProtocol.messageId(), localHandshake.sessionId, localHandshake))
    }

    @Synchronized
    fun onMessage(message: LanControlMessage) {
        // Duplicates are dropped before the session check, and a mismatched message's id is still
        // recorded.
        if (!remember(message.messageId)) return
        if (message.sessionId != localHandshake.sessionId) {
            failAndClose("LAN_SESSION_MISMATCH", "收到其他房间的控制消息")
            return
        }
        when (message) {
            is LanControlMessage.Hello -> handleHello(message)
            is LanControlMessage.Ready -> handleReady(message)
            is LanControlMessage.Start -> handleStart(message)
            is LanControlMessage.Heartbeat -> Unit
            is LanControlMessage.Disconnect -> disconnect(
                message.code,
                message.reason,
                notifyPeer = false,
            )
            is LanControlMessage.Error -> disconnect(message.code, message.reason, notifyPeer = false)
        }
    }

    @Synchronized
    fun onTransportClosed(code: String, reason: String) {
        // Once the session has already ended, a late transport close does not report a second
        // disconnect.
        if (coordinator.snapshot.phase in setOf(
                LanSessionPhase.CLOSED,
                LanSessionPhase.DISCONNECTED,
                LanSessionPhase.FAILED,
            )
        ) return
        disconnect(code, reason, notifyPeer = false)
    }

    @Synchronized
    fun onDataChannelFailed(code: String, reason: String) {
        if (coordinator.snapshot.phase in setOf(
                LanSessionPhase.CLOSED,
                LanSessionPhase.DISCONNECTED,
                LanSessionPhase.FAILED,
            )
        ) return
        // Unlike a transport close, the peer is told through the still-open control channel before
        // the sender is closed.
        disconnect(code, reason, notifyPeer = true)
        sender.close()
    }

    @Synchronized
    fun markDataChannelStarted() {
        // Only STARTING moves to in-game, so repeated calls change nothing.
        if (coordinator.snapshot.phase == LanSessionPhase.STARTING) {
            coordinator.markInGame()
            callbacks.onStateChanged(coordinator.snapshot)
        }
    }

    @Synchronized
    fun close(code: String = "LAN_USER_CANCELLED", reason: String = "用户结束联机") {
        // A Disconnect is still sent from DISCONNECTED or FAILED; only CLOSED and OFF skip it.
        if (coordinator.snapshot.phase !in setOf(LanSessionPhase.CLOSED, LanSessionPhase.OFF)) {
            send(LanControlMessage.Disconnect(LanControlProtocol.messageId(), localHandshake.sessionId, code, reason))
        }
        coordinator.close()
        callbacks.onStateChanged(coordinator.snapshot)
        sender.close()
    }

    private fun handleHello(message: LanControlMessage.Hello) {
        coordinator.receiveHandshake(message.handshake)
        callbacks.onStateChanged(coordinator.snapshot)
        // If receiveHandshake recorded a failure, the peer gets an Error, and the return leaves
        // handleHello without creating a protection.
        coordinator.snapshot.failure?.let {
            send(LanControlMessage.Error(LanControlProtocol.messageId(), localHandshake.sessionId, it.code, it.userMessage))
            callbacks.onDisconnected(it)
            sender.close()
            return
        }
        val protection = saveCoordinator.createProtection(
            currentState(),
            StateProtectionTrigger.LAN_READY,
            "pre-link-${localHandshake.sessionId}",
        )
        // While the protection is still Running, no Ready is sent.
        when (protection) {
            is OperationState.Succeeded -> {
                coordinator.markLocalProtection(protection.value)
                callbacks.onStateChanged(coordinator.snapshot)
                send(
                    LanControlMessage.Ready(
                        LanControlProtocol.messageId(),
                        localHandshake.sessionId,
                        peerId = localHandshake.peerId,
                        protectionAssetId = protection.value.assetId,
                        protectionChecksum = protection.value.checksumSha256,
                    ),
                )
            }
            is OperationState.Failed -> failAndClose(
                protection.failure.code,
                protection.failure.userMessage,
            )
            is OperationState.Running -> Unit
        }
    }

    private fun handleReady(message: LanControlMessage.Ready) {
        if (coordinator.snapshot.phase != LanSessionPhase.WAITING_READY) {
            failAndClose("LAN_READY_OUT_OF_ORDER", "对方准备消息顺序无效")
            return
        }
        // If no remote handshake is recorded, peerId is compared with null and the Ready is
        // rejected.
        if (message.peerId != coordinator.snapshot.remoteHandshake?.peerId ||
            message.protectionAssetId.isBlank() ||
            !message.protectionChecksum.isSha256()
        ) {
            failAndClose("LAN_READY_INVALID", "对方进度保护信息无效")
            return
        }
        coordinator.markRemoteReady()
        callbacks.onStateChanged(coordinator.snapshot)
        // Only the host starts the game, and only after both sides are ready; the client waits for
        // Start.
        if (localHandshake.role == LanRole.HOST && coordinator.snapshot.bothReady) {
            coordinator.beginGame()
            send(LanControlMessage.Start(LanControlProtocol.messageId(), localHandshake.sessionId, dataPort))
            callbacks.onStateChanged(coordinator.snapshot)
            callbacks.onReadyForData(localHandshake.role, dataPort)
        }
    }

    private fun handleStart(message: LanControlMessage.Start) {
        // Start is accepted only by a client and only with a valid TCP port.
        if (localHandshake.role != LanRole.CLIENT || message.dataPort !in 1..65535) {
            failAndClose("LAN_START_INVALID", "房主启动消息无效")
            return
        }
        if (!coordinator.snapshot.bothReady) {
            failAndClose("LAN_START_BEFORE_READY", "双方尚未完成安全准备")
            return
        }
        coordinator.beginGame()
        callbacks.onStateChanged(coordinator.snapshot)
        callbacks.onReadyForData(localHandshake.role, message.dataPort)
    }

    private fun failAndClose(code: String, reason: String) {
        // Sent directly: send() would end the session with its own code on failure, before this one.
        sender.send(LanControlMessage.Error(LanControlProtocol.messageId(), localHandshake.sessionId, code, reason))
        disconnect(code, reason, notifyPeer = false)
        // The sender is closed after disconnect, so callbacks see the failure before the channel
        // goes away.
        sender.close()
    }

    private fun disconnect(code: String, reason: String, notifyPeer: Boolean) {
        if (notifyPeer) {
            send(LanControlMessage.Disconnect(LanControlProtocol.messageId(), localHandshake.sessionId, code, reason))
        }
        // The coordinator is only moved once, but the callbacks below fire on every call, so
        // onDisconnected may repeat.
        if (coordinator.snapshot.phase !in setOf(LanSessionPhase.CLOSED, LanSessionPhase.DISCONNECTED)) {
            coordinator.disconnect(code, reason)
        }
        callbacks.onStateChanged(coordinator.snapshot)
        coordinator.snapshot.failure?.let(callbacks::onDisconnected)
    }

    private fun send(message: LanControlMessage): Boolean {
        val ok = sender.send(message)
        // With notifyPeer false, the disconnect sends nothing, so a failed send cannot recurse.
        if (!ok && coordinator.snapshot.phase !in setOf(LanSessionPhase.CLOSED, LanSessionPhase.DISCONNECTED)) {
            disconnect("LAN_CONTROL_SEND_FAILED", "无法向另一台设备发送控制消息", notifyPeer = false)
        }
        return ok
    }

    private fun remember(messageId: String): Boolean {
        if (!handledMessages.add(messageId)) return false
        // Evicts the oldest id, so the 129th new id pushes out the first; ids older than the last
        // 128 are accepted again.
        while (handledMessages.size > MAX_HANDLED_MESSAGES) handledMessages.remove(handledMessages.first())
        return true
    }

    companion object {
        private const val MAX_HANDLED_MESSAGES = 128
    }
}

/**
 * True only for exactly 64 hex digits, upper or lower case.
 */
private fun String.isSha256() =
    length == 64 && all { character -> character in '0'..'9' || character in 'a'..'f' || character in 'A'..'F' }
