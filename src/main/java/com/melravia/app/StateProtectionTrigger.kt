/*
 * Enumerates the events that can trigger state protection, such as loads, restores or explicit
 * requests.
 */
package com.melravia.app

enum class StateProtectionTrigger {
    AUTO_LOAD,
    QUICK_LOAD,
    MANUAL_LOAD,
    RESTORE_PROTECTION,
    LAN_READY,
    EXPLICIT
}
