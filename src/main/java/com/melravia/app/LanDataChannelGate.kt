/*
 * Wraps a native data channel and turns its polled integer state into gate phases, with a connect
 * timeout. start records the start time and asks the port to host or join; the caller must then
 * keep calling poll, which maps NATIVE_* codes to CONNECTED or to a timeout or disconnect failure.
 * Once FAILED or CLOSED, poll does nothing more, so onConnected and onFailed fire at most once
 * each.
 */
package com.melravia.app

class LanDataChannelGate(
    private val channel: LanDataChannelPort,
    private val callbacks: Callbacks,
    private val connectTimeoutMillis: Long = 7_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    interface Callbacks {
        fun onConnected()
        fun onFailed(failure: AppFailure)
    }

    private var startedAt = 0L

    @Volatile
    var snapshot: LanDataChannelSnapshot = LanDataChannelSnapshot()
        private set

    @Synchronized
    fun start(role: LanRole, host: String?, port: Int) {
        // The gate is single-use: start is allowed only from IDLE.
        require(snapshot.phase == LanDataChannelPhase.IDLE)
        require(port in 1..65535)
        if (role == LanRole.CLIENT) require(!host.isNullOrBlank())
        snapshot = LanDataChannelSnapshot(LanDataChannelPhase.STARTING, role, host, port)
        startedAt = clock()
        if (role == LanRole.HOST) channel.startHost(port) else channel.joinHost(requireNotNull(host), port)
    }

    @Synchronized
    fun poll(): LanDataChannelSnapshot {
        if (snapshot.phase !in setOf(LanDataChannelPhase.STARTING, LanDataChannelPhase.CONNECTED)) {
            return snapshot
        }
        when (channel.state()) {
            NATIVE_CONNECTED -> if (snapshot.phase == LanDataChannelPhase.STARTING) {
                snapshot = snapshot.copy(phase = LanDataChannelPhase.CONNECTED)
                callbacks.onConnected()
            }
            // With startedAt at 1000 and the default 7000 ms, the connect fails on the first poll
            // at or after 8000.
            NATIVE_CONNECTING -> if (
                snapshot.phase == LanDataChannelPhase.STARTING &&
                clock() - startedAt >= connectTimeoutMillis
            ) {
                fail("LAN_DATA_CONNECT_TIMEOUT", "游戏联机数据连接超时")
            }
            // Falling back to idle after connecting counts as a disconnect; idle while starting
            // only fails once the timeout has passed.
            NATIVE_IDLE -> if (snapshot.phase == LanDataChannelPhase.CONNECTED) {
                fail("LAN_DATA_DISCONNECTED", "游戏联机数据连接已断开")
            } else if (clock() - startedAt >= connectTimeoutMillis) {
                fail("LAN_DATA_CONNECT_TIMEOUT", "游戏联机数据连接超时")
            }
        }
        return snapshot
    }

    @Synchronized
    fun close() {
        // After close, poll returns the CLOSED snapshot without querying the channel.
        if (snapshot.phase == LanDataChannelPhase.CLOSED) return
        channel.stop()
        snapshot = snapshot.copy(phase = LanDataChannelPhase.CLOSED)
    }

    private fun fail(code: String, message: String) {
        channel.stop()
        // The only recovery action offered is returning to the library.
        val failure = AppFailure(code, message, null, true, listOf(RecoveryAction.RETURN_TO_LIBRARY))
        snapshot = snapshot.copy(phase = LanDataChannelPhase.FAILED, failure = failure)
        callbacks.onFailed(failure)
    }

    companion object {
        const val NATIVE_IDLE = 0
        const val NATIVE_CONNECTING = 1
        const val NATIVE_CONNECTED = 2
    }
}
