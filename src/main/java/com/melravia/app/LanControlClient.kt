/*
 * Opens a TCP connection to a peer, waiting at most five seconds by default.
 */
package com.melravia.app

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object LanControlClient {
    @Throws(IOException::class)
    fun connect(address: InetAddress, port: Int, timeoutMillis: Int = 5000): Socket =
        Socket().also {
            try {
                it.connect(InetSocketAddress(address, port), timeoutMillis)
            } catch (e: Throwable) {
                // On any failure, a timeout included, the unconnected socket is closed before the
                // error is rethrown.
                it.close()
                throw e
            }
        }
}
