/*
 * Stages of a diagnostic export, ending in success, cancellation or failure.
 */
package com.melravia.app

enum class DiagnosticExportPhase {
    IDLE,
    AWAITING_CONFIRMATION,
    AWAITING_DESTINATION,
    WRITING,
    SUCCEEDED,
    CANCELLED,
    FAILED
}
