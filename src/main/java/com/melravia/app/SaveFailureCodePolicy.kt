/*
 * Maps a failure code to itself when it is recognized and to UNKNOWN_CODE otherwise.
 */
package com.melravia.app

internal object SaveFailureCodePolicy {
    const val UNKNOWN_CODE = "UNKNOWN_SAVE_FAILURE"
    const val UNSAFE_CAPACITY = "UNSAFE_SAVE_CAPACITY"

    private val KNOWN_CODES = setOf(
        UNSAFE_CAPACITY,
        "CORE_SAVE_UNAVAILABLE", "INVALID_SAVE_CAPACITY", "READ_CURRENT_FAILED",
        "CHECKPOINT_FAILED", "DISK_COMMIT_FAILED", "CORE_APPLY_FAILED", "UNDO_NOT_FOUND",
        "CURRENT_SAVE_MISSING", "UNDO_STALE", "UNDO_CORRUPT", "UNDO_BACKUP_FAILED",
        "UNDO_DISK_FAILED", "UNDO_CORE_FAILED", "PACKAGE_IDENTITY_MISMATCH",
        "STATE_SELECTION_INVALID", "STATE_COMMIT_FAILED"
    )
    private val ROLLBACK_BASE_CODES = setOf(
        "CORE_APPLY_FAILED", "UNDO_CORE_FAILED", "STATE_COMMIT_FAILED"
    )

    fun normalize(value: String): String {
        if (value in KNOWN_CODES) return value
        // A rollback code is a base from ROLLBACK_BASE_CODES followed by _MULTIPLE_ROLLBACK_FAILED
        // or by _<domain>_ROLLBACK_FAILED for a SaveRollbackDomain entry; for example,
        // CORE_APPLY_FAILED_MULTIPLE_ROLLBACK_FAILED passes.
        val base = ROLLBACK_BASE_CODES.firstOrNull { value.startsWith("${it}_") } ?: return UNKNOWN_CODE
        val domain = value.removePrefix("${base}_")
        return when {
            domain == "MULTIPLE_ROLLBACK_FAILED" -> value
            SaveRollbackDomain.entries.any { domain == "${it.name}_ROLLBACK_FAILED" } -> value
            else -> UNKNOWN_CODE
        }
    }

    /**
     * UNKNOWN_CODE also counts as known, because normalize returns it unchanged.
     */
    fun isKnown(value: String): Boolean = normalize(value) == value
}
