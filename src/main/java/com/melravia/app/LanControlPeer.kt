/*
 * Runs one framed control connection over a socket with two background threads: a reader that
 * decodes frames and passes each message to the listener, and a heartbeat thread that sends a
 * Heartbeat every interval and ends the connection once nothing has arrived within the timeout.
 * Any received frame, not only a heartbeat, counts as a sign of life. start must run before send
 * can succeed. Send failures, read failures, end of stream, timeout and close all go through
 * shutdown, which stops the threads and reports onClosed at most once.
 */
package com.melravia.app

import java.io.Closeable
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class LanControlPeer(
    private val socket: Socket,
    private val sessionId: String,
    private val listener: Listener,
    private val heartbeatIntervalMillis: Long = 2_000,
    private val heartbeatTimeoutMillis: Long = 7_000,
    private val nanoTime: () -> Long = System::nanoTime,
    private val wallClock: () -> Long = System::currentTimeMillis,
) : LanControlSender, Closeable {
    interface Listener {
        fun onMessage(message: LanControlMessage)
        fun onClosed(code: String, reason: String)
    }

    private val running = AtomicBoolean(false)
    private val closeNotified = AtomicBoolean(false)
    /**
     * Set again in start, so the timeout is measured from start and not from construction.
     */
    private val lastReceivedNanos = AtomicLong(nanoTime())
    private val sequence = AtomicLong(0)
    private var readerThread: Thread? = null
    private var heartbeatThread: Thread? = null

    fun start() {
        if (!running.compareAndSet(false, true)) return
        socket.tcpNoDelay = true
        socket.keepAlive = true
        lastReceivedNanos.set(nanoTime())
        readerThread = Thread(::readLoop, "MelraVia-control-reader").also(Thread::start)
        heartbeatThread = Thread(::heartbeatLoop, "MelraVia-control-heartbeat").also(Thread::start)
    }

    /**
     * Synchronized so the heartbeat thread and other callers write whole frames one at a time; a
     * failed write shuts the connection down and returns false.
     */
    @Synchronized
    override fun send(message: LanControlMessage): Boolean {
        if (!running.get()) return false
        return runCatching {
            LanControlProtocol.writeFrame(socket.getOutputStream(), message)
            true
        }.getOrElse { error ->
            shutdown("LAN_CONTROL_SEND_FAILED", error.message ?: "控制消息发送失败")
            false
        }
    }

    override fun close() { shutdown("LAN_CONTROL_CLOSED", "控制连接已关闭") }

    private fun readLoop() {
        runCatching {
            val input = socket.getInputStream()
            while (running.get()) {
                val message = LanControlProtocol.readFrame(input) ?: break
                lastReceivedNanos.set(nanoTime())
                listener.onMessage(message)
            }
            // readFrame returns null on a clean end of stream, so if running is still true here
            // the other side closed first.
            if (running.get()) shutdown("LAN_PEER_CLOSED", "另一台设备已关闭连接")
        }.onFailure { error ->
            if (running.get()) shutdown("LAN_CONTROL_READ_FAILED", error.message ?: "控制连接读取失败")
        }
    }

    private fun heartbeatLoop() {
        while (running.get()) {
            try { Thread.sleep(heartbeatIntervalMillis) } catch (_: InterruptedException) { return }
            if (!running.get()) return
            // Nanoseconds are converted to milliseconds. With the 2000 ms interval, the 7000 ms
            // timeout and no incoming frames, the checks near 2, 4 and 6 s pass and the check near
            // 8 s shuts down.
            val ageMillis = (nanoTime() - lastReceivedNanos.get()) / 1_000_000L
            if (ageMillis >= heartbeatTimeoutMillis) {
                shutdown("LAN_HEARTBEAT_TIMEOUT", "无法联系另一台设备")
                return
            }
            send(LanControlMessage.Heartbeat(LanControlProtocol.messageId(), sessionId, sequence.incrementAndGet(), wallClock()))
        }
    }

    private fun shutdown(code: String, reason: String) {
        // Only the first shutdown half-closes the socket and interrupts the threads, skipping the
        // calling thread itself; the code and reason of that first call are the ones passed to
        // onClosed.
        if (running.compareAndSet(true, false)) {
            runCatching { socket.shutdownInput() }
            runCatching { socket.shutdownOutput() }
            readerThread?.takeIf { it != Thread.currentThread() }?.interrupt()
            heartbeatThread?.takeIf { it != Thread.currentThread() }?.interrupt()
        }
        runCatching { socket.close() }
        if (closeNotified.compareAndSet(false, true)) listener.onClosed(code, reason)
    }
}
