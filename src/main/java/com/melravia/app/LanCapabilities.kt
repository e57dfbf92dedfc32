/*
 * Holds LAN link settings and rejects a protocol version below one or fewer than two peers.
 */
package com.melravia.app

data class LanCapabilities(
    val netpacketProtocolVersion: Int,
    val rfuSupported: Boolean,
    val maxPeers: Int = 2,
) {
    init {
        require(netpacketProtocolVersion > 0)
        require(maxPeers >= 2)
    }
}
