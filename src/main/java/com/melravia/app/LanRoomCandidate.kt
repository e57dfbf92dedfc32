/*
 * Immutable record of one discovered LAN room, stored by room id in the room directory.
 */
package com.melravia.app

import java.net.InetAddress

data class LanRoomCandidate(
    val roomId: String,
    val displayName: String,
    val serviceName: String,
    val address: InetAddress,
    val controlPort: Int,
    val protocolVersion: Int,
    val compatibilityProfileId: String,
    val lastSeenAt: Long,
)
