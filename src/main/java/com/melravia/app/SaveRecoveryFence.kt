package com.melravia.app

import java.io.File

/**
 * Install-scoped marker file. Any state other than absent, readable or not,
 * keeps the fence active.
 */
internal object SaveRecoveryFence {
    /**
     * Renaming this stops markers already written on existing installs from being found.
     */
    const val FILE_NAME = "save-recovery-required"
    fun present(directory: File): Boolean =
        SaveFileRead.read(File(directory, FILE_NAME)) !is SaveFileRead.Absent
}
