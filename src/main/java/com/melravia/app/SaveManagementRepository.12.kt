package com.melravia.app

import java.io.File

class SaveManagementRepository : SaveManagementModel.Storage {

    private data class MaterialCandidate(
        val file: File,
        val game: String?,
        val category: MaterialCategory
    )

    /**
     * Declaration order sets ordinal and compareTo, so reordering constants changes any ordering
     * built on them.
     */
    enum class MaterialCategory {
        ACTIVE,
        LEGACY,
        UNDO,
        BACKUP,
        COPY,
        TRANSACTION,
        UNVERIFIED_RECOVERY,
        IMPORTED
    }

    /**
     * game and sha256 are nullable; callers must handle both being absent.
     */
    data class ReadOnlyMaterial(
        val path: String,
        val game: String?,
        val name: String,
        val size: Long,
        val sha256: String?,
        val time: Long,
        val category: MaterialCategory,
        val recognizedSave: Boolean,
        val readable: Boolean
    )

}
