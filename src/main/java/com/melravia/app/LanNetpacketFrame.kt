/*
 * Holds one Netpacket message and its routing header.
 */
package com.melravia.app

data class LanNetpacketFrame(
    val sequence: Long,
    val flags: Int,
    val sourceClientId: Int,
    val targetClientId: Int,
    val payload: ByteArray
)
