/*
 * State of an export at one moment; only the phase is required, and size and codes default to
 * empty.
 */
package com.melravia.app

data class DiagnosticExportSnapshot(
    val phase: DiagnosticExportPhase,
    val fileName: String? = null,
    val byteSize: Int = 0,
    val failureCode: String? = null
)
