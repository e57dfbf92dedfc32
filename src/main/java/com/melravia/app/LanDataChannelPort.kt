/*
 * Native data channel operations; state() returns a code matching LanDataChannelGate's NATIVE_*
 * constants.
 */
package com.melravia.app

interface LanDataChannelPort {
    fun startHost(port: Int)
    fun joinHost(host: String, port: Int)
    fun state(): Int
    fun stop()
}
