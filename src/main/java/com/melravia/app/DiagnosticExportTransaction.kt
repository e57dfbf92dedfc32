/*
 * Runs one diagnostic export through a fixed sequence of phases. prepare stores a draft and waits
 * for confirmation, confirm moves it on to waiting for a destination, and write,
 * destinationUnavailable or cancel then ends it. Each public function is synchronized on the
 * instance. Every terminal step clears the draft, so later calls return a failure or the stored
 * outcome and cannot write a second time.
 */
package com.melravia.app

class DiagnosticExportTransaction {
    private var draft: DiagnosticExportDraft? = null

    var snapshot = DiagnosticExportSnapshot(DiagnosticExportPhase.IDLE)
        private set

    @Synchronized
    fun prepare(value: DiagnosticExportDraft): DiagnosticExportSnapshot {
        // Replaces any earlier draft, even one in progress, so a caller still holding the old
        // instance no longer matches in confirm.
        draft = value
        snapshot = DiagnosticExportSnapshot(
            DiagnosticExportPhase.AWAITING_CONFIRMATION,
            fileName = value.fileName,
            byteSize = value.size
        )
        return snapshot
    }

    @Synchronized
    fun confirm(value: DiagnosticExportDraft): Boolean {
        // This is an identity check, not equals, so only the exact instance given to prepare
        // confirms; an equal copy returns false.
        if (draft !== value || snapshot.phase != DiagnosticExportPhase.AWAITING_CONFIRMATION) return false
        snapshot = snapshot.copy(phase = DiagnosticExportPhase.AWAITING_DESTINATION)
        return true
    }

    @Synchronized
    fun isAwaitingDestination(value: DiagnosticExportDraft): Boolean =
        draft === value && snapshot.phase == DiagnosticExportPhase.AWAITING_DESTINATION

    @Synchronized
    fun cancel(): DiagnosticExportResult {
        // Once an outcome is recorded it is reported again instead of overwritten; for example,
        // SUCCEEDED with byteSize 512 gives Succeeded(512).
        terminalResult()?.let { return it }
        // Nothing was prepared (IDLE), so it reports Cancelled without changing the snapshot.
        if (draft == null) return DiagnosticExportResult.Cancelled
        draft = null
        snapshot = DiagnosticExportSnapshot(DiagnosticExportPhase.CANCELLED)
        return DiagnosticExportResult.Cancelled
    }

    @Synchronized
    fun destinationUnavailable(code: String): DiagnosticExportResult.Failed {
        // Throws IllegalArgumentException for any code outside the two destination codes, such as
        // WRITE_FAILED.
        require(code in DESTINATION_FAILURE_CODES)
        if (draft == null || snapshot.phase != DiagnosticExportPhase.AWAITING_DESTINATION) {
            return DiagnosticExportResult.Failed(FAILURE_NO_DRAFT)
        }
        draft = null
        snapshot = DiagnosticExportSnapshot(DiagnosticExportPhase.FAILED, failureCode = code)
        return DiagnosticExportResult.Failed(code)
    }

    @Synchronized
    fun write(writeBytes: (ByteArray) -> Unit): DiagnosticExportResult {
        val current = draft ?: return DiagnosticExportResult.Failed(FAILURE_NO_DRAFT)
        if (snapshot.phase != DiagnosticExportPhase.AWAITING_DESTINATION) {
            return DiagnosticExportResult.Failed(FAILURE_NOT_READY)
        }
        // The draft is cleared before writing, so a write that fails or throws cannot be retried
        // with the same draft.
        draft = null
        snapshot = snapshot.copy(phase = DiagnosticExportPhase.WRITING)
        // runCatching turns an exception from bytes() or the callback into FAILED with
        // WRITE_FAILED; on success the snapshot keeps its fileName and byteSize.
        return runCatching { writeBytes(current.bytes()) }.fold(
            onSuccess = {
                snapshot = snapshot.copy(phase = DiagnosticExportPhase.SUCCEEDED)
                DiagnosticExportResult.Succeeded(current.size)
            },
            onFailure = {
                snapshot = DiagnosticExportSnapshot(DiagnosticExportPhase.FAILED, failureCode = FAILURE_WRITE_FAILED)
                DiagnosticExportResult.Failed(FAILURE_WRITE_FAILED)
            }
        )
    }

    /**
     * Rebuilds the result for a terminal phase and gives null for every other phase.
     */
    private fun terminalResult(): DiagnosticExportResult? = when (snapshot.phase) {
        DiagnosticExportPhase.SUCCEEDED -> DiagnosticExportResult.Succeeded(snapshot.byteSize)
        DiagnosticExportPhase.CANCELLED -> DiagnosticExportResult.Cancelled
        DiagnosticExportPhase.FAILED -> DiagnosticExportResult.Failed(snapshot.failureCode ?: FAILURE_WRITE_FAILED)
        else -> null
    }

    companion object {
        const val FAILURE_NO_DRAFT: String = "NO_DRAFT"
        const val FAILURE_NOT_READY: String = "NOT_READY"
        const val FAILURE_DESTINATION_UNAVAILABLE: String = "DESTINATION_UNAVAILABLE"
        const val FAILURE_DESTINATION_MISSING: String = "DESTINATION_MISSING"
        const val FAILURE_WRITE_FAILED: String = "WRITE_FAILED"
        private val DESTINATION_FAILURE_CODES = setOf(FAILURE_DESTINATION_UNAVAILABLE, FAILURE_DESTINATION_MISSING)
    }
}
