package com.melravia.app

/** A frozen copy of a diagnostic package that decoded successfully. */
class DiagnosticExportDraft private constructor(
    bytes: ByteArray,
    val fileName: String,
    val hasRecentSessionHealth: Boolean
) {
    /**
     * Copied on entry and on every read, so no caller can change the validated bytes.
     */
    private val frozenBytes = bytes.copyOf()
    val size: Int get() = frozenBytes.size
    fun bytes(): ByteArray = frozenBytes.copyOf()

    companion object {
        fun freeze(
            bytes: ByteArray,
            fileName: String,
            hasRecentSessionHealth: Boolean
        ): DiagnosticExportDraft {
            require(fileName.endsWith(".melravia-diagnostics"))
            // Rejecting both separators keeps the name a single file name, never a path.
            require('/' !in fileName && '\\' !in fileName)
            // Decoding validates the package and throws if it is malformed.
            DiagnosticPackageCodec.decode(bytes)
            return DiagnosticExportDraft(bytes, fileName, hasRecentSessionHealth)
        }
    }
}
