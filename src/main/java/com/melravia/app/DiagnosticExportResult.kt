/*
 * The three outcomes an export can end with: success with its byte count, cancellation, or a
 * failure code.
 */
package com.melravia.app

sealed interface DiagnosticExportResult {
    data class Succeeded(val byteSize: Int) : DiagnosticExportResult
    data object Cancelled : DiagnosticExportResult
    data class Failed(val code: String) : DiagnosticExportResult
}
