/*
 * Immutable snapshot of LAN data channel phase, role, endpoint and failure.
 */
package com.melravia.app

data class LanDataChannelSnapshot(
    val phase: LanDataChannelPhase = LanDataChannelPhase.IDLE,
    val role: LanRole? = null,
    val host: String? = null,
    val port: Int? = null,
    val failure: AppFailure? = null,
)
