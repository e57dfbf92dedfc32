/*
 * Reads a save file into one of three outcomes: missing, unreadable, or its bytes.
 */
package com.melravia.app

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes

sealed class SaveFileRead {
    data object Absent : SaveFileRead()
    data class Failed(val error: Throwable) : SaveFileRead()
    data class Present(val bytes: ByteArray) : SaveFileRead()

    companion object {
        fun read(file: File): SaveFileRead {
            val type: BasicFileAttributes
            try {
                // NOFOLLOW_LINKS makes a symbolic link report its own attributes. Because a link
                // is not a regular file, the check below turns it into Failed instead of reading
                // the link's target.
                type = Files.readAttributes(
                    file.toPath(),
                    BasicFileAttributes::class.java,
                    LinkOption.NOFOLLOW_LINKS
                )
            } catch (e: NoSuchFileException) {
                // Only a missing path counts as Absent. Any other attribute error becomes Failed.
                return Absent
            } catch (error: Exception) {
                return Failed(error)
            }
            return try {
                // A directory or other non-regular entry throws IllegalStateException, which is
                // caught below and reported as Failed.
                check(type.isRegularFile) { "SAVE_NOT_REGULAR_FILE" }
                Present(file.readBytes())
            } catch (error: Exception) {
                Failed(error)
            }
        }
    }
}
