/*
 * Categories a session failure can belong to, including NONE.
 */
package com.melravia.app

enum class SessionFailureDomain {
    NONE,
    TERMINATION,
    RUNTIME,
    SAVE,
    DISPLAY,
    AUDIO,
    LAN
}
