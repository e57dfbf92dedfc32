package com.melravia.app

/**
 * Reordering these constants changes their ordinals and compareTo results.
 */
internal enum class LocalCoverPhase {
    RECEIVING,
    MATCHING,
    PAIRING,
    SAVING,
    FINISHED
}
