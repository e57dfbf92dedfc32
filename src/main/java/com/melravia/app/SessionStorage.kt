package com.melravia.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Every file a SaveRAM clear must remove. distinct drops repeats, such as when safeCoreId is gpsp.
 */
internal fun saveRamMaintenanceTargets(
    sessionDir: File,
    backupDir: File,
    safeCoreId: String,
): List<File> = buildList {
    add(File(sessionDir, "game.sav"))
    add(File(sessionDir, "game.sav.json"))
    add(File(sessionDir, "sram-undo.sav"))
    add(File(sessionDir, "sram-undo.json"))
    for (candidate in linkedSetOf("$safeCoreId.sav", "gpsp.sav", "mgba.sav")) {
        add(File(sessionDir, candidate))
    }
    // A missing backup directory lists as null and adds nothing.
    backupDir.listFiles().orEmpty().filter(File::isFile).forEach(::add)
}.distinct()

internal fun clearSaveRamMaintenanceTargets(
    sessionDir: File,
    backupDir: File,
    safeCoreId: String,
): SaveStorageWrite = runCatching {
    saveRamMaintenanceTargets(sessionDir, backupDir, safeCoreId).forEach { target ->
        if (target.exists() && !target.delete()) {
            throw IllegalStateException("Unable to remove SaveRAM maintenance file: ${target.name}")
        }
    }
    SaveStorageWrite(saveRamWritten = true)
}.getOrElse { error -> SaveStorageWrite(saveRamWritten = false, error = error) }

internal fun writeSavePersistenceNoticeAtomically(
    target: File,
    bytes: ByteArray,
) {
    // Rejects a symlinked target, parent or grandparent. The target needs both.
    require(
        !Files.isSymbolicLink(target.toPath()) &&
            !Files.isSymbolicLink(target.parentFile.toPath()) &&
            !Files.isSymbolicLink(target.parentFile.parentFile.toPath()),
    )
    target.parentFile?.mkdirs()
    // A random hidden name in the same directory keeps the move on one file system.
    val temporary = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.tmp")
    try {
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.flush()
            // Syncing before the move keeps unflushed bytes out of the renamed file.
            output.fd.sync()
        }
        // Fall back to a plain replace when the file system cannot move atomically.
        runCatching {
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.recoverCatching {
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.getOrThrow()
    } finally {
        // The file is left over only when both moves failed.
        if (temporary.exists()) temporary.delete()
    }
}
