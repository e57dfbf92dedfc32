/*
 * Holds generation state plus active, previous and orphan files; rollback needs a previous file.
 */
package com.melravia.app

import java.io.File

data class CoreGenerationInventory(
    val state: CoreGenerationState?,
    val activeFile: File?,
    val previousFile: File?,
    val orphanFiles: List<File>,
) {
    val canRollback: Boolean
        get() = previousFile != null
}
