/*
 * Enumerates the possible results of checking a startup auto-state, from missing to usable to
 * rejected.
 */
package com.melravia.app

enum class StartupAutoStateStatus {
    ABSENT,
    READY,
    INCOMPATIBLE,
    UNKNOWN_SOURCE,
    UNREADABLE
}
