/*
 * Phases of LanDataChannelGate; poll only acts while STARTING or CONNECTED.
 */
package com.melravia.app

enum class LanDataChannelPhase {
    IDLE,
    STARTING,
    CONNECTED,
    FAILED,
    CLOSED,
}
