/*
 * Maps the startup flags to exactly one StartupFeedback, checking them in a fixed priority order.
 */
package com.melravia.app

object StartupFeedbackPolicy {
    fun resolve(
        manualRequested: Boolean,
        restored: Boolean,
        readFailed: Boolean,
        safetyPending: Boolean
    ): StartupFeedback = when {
        // A pending safety dialog outranks everything, so a failed read with safety pending still
        // gives SAFETY_DIALOG.
        safetyPending -> StartupFeedback.SAFETY_DIALOG
        readFailed -> StartupFeedback.STATE_FAILED
        manualRequested && restored -> StartupFeedback.MANUAL_RESTORED
        manualRequested -> StartupFeedback.MANUAL_UNAVAILABLE
        else -> StartupFeedback.SILENT
    }
}
