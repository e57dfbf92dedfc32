/*
 * Carries the outcome of an import or undo, with any rollback report, back to the caller.
 */
package com.melravia.app

sealed interface SaveRamImportResult {
    data class Succeeded(
        val preflight: SaveRamPreflight,
        val checkpointCreated: Boolean,
        val importedStateCount: Int = 0,
    ) : SaveRamImportResult

    data class Failed(
        val code: String,
        val message: String,
        val rollback: SaveRollbackReport? = null,
    ) : SaveRamImportResult {
        /**
         * A null report gives false.
         */
        val rolledBack: Boolean
            get() = rollback?.complete == true
    }
}
