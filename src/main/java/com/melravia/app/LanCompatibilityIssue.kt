/*
 * Lists twelve reasons two LAN peers can be incompatible, ranging from session and ROM to core
 * build.
 */
package com.melravia.app

enum class LanCompatibilityIssue {
    SESSION_MISMATCH,
    ROLE_CONFLICT,
    NONCE_REUSE,
    PROTOCOL_MISMATCH,
    PROFILE_MISMATCH,
    GAME_IDENTITY_INCOMPLETE,
    ROM_MISMATCH,
    CORE_BUILD_INCOMPLETE,
    CORE_BUILD_MISMATCH,
    NETPACKET_MISMATCH,
    RFU_UNAVAILABLE,
    PEER_CAPACITY_UNSUPPORTED,
}
