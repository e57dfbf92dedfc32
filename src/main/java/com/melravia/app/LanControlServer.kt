/*
 * Opens a one-shot TCP listener on a background thread, accepts a single connection, hands it to
 * onAccepted and then shuts itself down. start and close share the instance lock, so the accept
 * thread can only register its listener after start has stored acceptThread. That same check stops
 * a thread left over from an earlier close from touching a later run. close clears running before
 * closing the listener, so the SocketException that interrupts a blocked accept() is not reported
 * as a failure.
 */
package com.melravia.app

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean

class LanControlServer(
    private val port: Int,
    private val onAccepted: (Socket) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) : Closeable {
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null

    @Synchronized
    fun start() {
        // A second start while running does nothing; after close, running is false again, so start
        // spawns a fresh thread.
        if (!running.compareAndSet(false, true)) return
        val thread = Thread(
            {
                try {
                    val listener = ServerSocket()
                    // This blocks until start() returns and acceptThread is set. A close() that
                    // ran before this point makes the new listener close straight away.
                    synchronized(this) {
                        if (running.get() && acceptThread === Thread.currentThread()) serverSocket = listener
                        else listener.close()
                    }
                    listener.reuseAddress = true
                    // Binds to all interfaces on the given port with a backlog of one pending
                    // connection.
                    listener.bind(InetSocketAddress(port), 1)
                    val socket = listener.accept()
                    // If close() ran after accept returned, the socket is closed instead of being
                    // handed over.
                    if (running.get()) onAccepted(socket) else socket.close()
                } catch (failure: Throwable) {
                    // Any SocketException is dropped, including the one accept() throws when
                    // close() closes the listener.
                    if (running.get() && failure !is SocketException) onFailure(failure)
                } finally {
                    synchronized(this) {
                        // The server shuts down after its single accept, unless a newer start has
                        // replaced this thread.
                        if (acceptThread === Thread.currentThread()) close()
                    }
                }
            },
            "MelraVia-control-accept",
        )
        thread.start()
        acceptThread = thread
    }

    @Synchronized
    override fun close() {
        running.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        val thread = acceptThread
        // The accept thread calls close() from its own finally block, so it skips interrupting
        // itself.
        if (thread != null && thread !== Thread.currentThread()) thread.interrupt()
    }
}
