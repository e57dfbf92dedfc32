package com.melravia.app

/** Reason for pausing presentation. */
enum class PauseReason {
    /**
     * Reordering these changes their ordinal values and compareTo results.
     */
    USER, LIFECYCLE, SURFACE, ORIENTATION_SWITCH, LAN_DISCONNECT
}
