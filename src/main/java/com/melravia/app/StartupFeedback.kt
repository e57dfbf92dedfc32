/*
 * Enumerates the feedback that startup can show, from nothing to dialogs or failure notices.
 */
package com.melravia.app

enum class StartupFeedback {
    SILENT,
    SAFETY_DIALOG,
    MANUAL_RESTORED,
    MANUAL_UNAVAILABLE,
    STATE_FAILED
}
