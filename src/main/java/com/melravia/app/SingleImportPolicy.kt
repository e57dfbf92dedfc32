/*
 * Checks an imported ROM's file extension and size, and picks how an import is reported from three
 * facts about the existing game.
 */
package com.melravia.app

object SingleImportPolicy {
    const val MAX_ROM_BYTES: Long = 64L * 1024L * 1024L
    const val FORMATS = "支持 .gba（不超过 64 MB）或只包含一个 GBA ROM 的 .zip（压缩包不超过 128 MB）"

    fun validateName(name: String) {
        // Only the text after the last dot counts, compared case-insensitively; a name with no dot
        // gets an empty extension and fails with FORMATS.
        require(name.substringAfterLast('.', "").lowercase() in setOf("gba", "zip")) { FORMATS }
    }

    fun validateSize(size: Long) {
        require(size <= MAX_ROM_BYTES) { "ROM 文件超过 64 MB" }
    }

    fun outcome(
        existing: Boolean,
        managed: Boolean,
        validCopy: Boolean
    ): SingleImportOutcome = when {
        !existing -> SingleImportOutcome.ADDED
        // The order decides ties: a valid copy beats managed, so existing, managed and valid gives
        // EXISTING, not RESTORED.
        validCopy -> SingleImportOutcome.EXISTING
        managed -> SingleImportOutcome.RESTORED
        else -> SingleImportOutcome.MIGRATED
    }
}
