/*
 * Outcomes the preload gate assigns; ACCEPT applies only when no other case matches.
 */
package com.melravia.app

enum class CartridgeAssetPreloadDisposition {
    ACCEPT,
    HOST_STOPPED,
    STALE_GENERATION,
    GAME_REMOVED,
    SPEC_CHANGED,
    ALREADY_ACTIVE,
    ALREADY_CACHED,
}
