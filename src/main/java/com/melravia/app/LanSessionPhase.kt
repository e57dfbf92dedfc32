/*
 * Phases a LAN session passes through, from setup to game to shutdown.
 */
package com.melravia.app

enum class LanSessionPhase {
    OFF,
    HOSTING,
    DISCOVERING,
    SELECTED,
    PAIRING,
    HANDSHAKING,
    WAITING_READY,
    STARTING,
    IN_GAME,
    DISCONNECTED,
    FAILED,
    CLOSED,
}
