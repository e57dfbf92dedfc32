/*
 * Enforces byte and count ceilings on save transfers. Budget keeps a running total against a
 * maximum and throws IllegalArgumentException with the size-limit message once a chunk would pass
 * it. The input and output functions wrap streams so that every byte read or written is charged to
 * a fresh Budget. copyImport charges each chunk and also checks free space before writing it.
 * Limits bundles per-transfer ceilings that may not exceed the defaults.
 */
package com.melravia.app

import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardOpenOption

object SaveManagementTransferLimits {
    /**
     * This is 1 GiB (1,073,741,824 bytes); copyImport and Limits reject any per-file limit above
     * it.
     */
    const val MAX_FILE_BYTES = 1024L * 1024L * 1024L
    const val MAX_EXPANDED_BYTES = 2L * MAX_FILE_BYTES
    const val MAX_ITEMS = 100_000
    const val MAX_METADATA_BYTES = 8L * 1024L * 1024L

    /**
     * Budget uses this message when a limit is crossed; it is always the Chinese text.
     */
    fun exceeded(): String =
        UiResourceText.get(R.string.save_transfer_size_limit, UiLanguage.CHINESE)

    fun input(input: InputStream, limit: Long) = object : FilterInputStream(input) {
        private val budget = Budget(limit)
        override fun read(): Int {
            val value = `in`.read()
            // Only bytes actually read are charged; reaching end of stream (-1) costs nothing.
            if (value >= 0) budget.add(1)
            return value
        }
        override fun read(buffer: ByteArray, offset: Int, count: Int): Int {
            val read = `in`.read(buffer, offset, count)
            if (read > 0) budget.add(read)
            return read
        }
        // Skipping goes through the budgeted read in 16 KiB chunks, so skipped bytes also count
        // toward the limit. For example, skip(40000) reads 16384, 16384 and then 7232 bytes.
        override fun skip(count: Long): Long {
            val buffer = ByteArray(16 * 1024)
            var skipped = 0L
            while (skipped < count) {
                val read = read(
                    buffer,
                    0,
                    minOf(buffer.size.toLong(), count - skipped).toInt()
                )
                if (read < 0) break
                skipped += read
            }
            return skipped
        }
    }

    fun output(output: OutputStream, limit: Long) = object : FilterOutputStream(output) {
        private val budget = Budget(limit)
        override fun write(value: Int) {
            // The byte is charged before it is written, so an over-limit write throws without
            // reaching the underlying stream.
            budget.add(1)
            out.write(value)
        }
        override fun write(buffer: ByteArray, offset: Int, count: Int) {
            budget.add(count)
            out.write(buffer, offset, count)
        }
    }

    fun copyImport(
        input: InputStream,
        destination: File,
        usableSpace: () -> Long,
        limit: Long = MAX_FILE_BYTES
    ) {
        require(limit in 1L..MAX_FILE_BYTES)
        // This flag becomes true only once CREATE_NEW succeeds. CREATE_NEW fails if the file
        // already exists, so the catch below never deletes a file this call did not make.
        var created = false
        try {
            input.use { stream ->
                Files.newOutputStream(
                    destination.toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
                ).use { output ->
                    created = true
                    val budget = Budget(limit)
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        // The budget throws before the chunk is written, so the file never holds
                        // more than limit bytes.
                        budget.add(count)
                        // Leave at least 1 MiB of free space beyond the chunk being written.
                        require(usableSpace() > count.toLong() + 1024L * 1024L) {
                            UiResourceText.get(
                                R.string.ui_not_enough_space_free_up_storage_and_try_again,
                                UiLanguage.CHINESE
                            )
                        }
                        output.write(buffer, 0, count)
                    }
                    output.flush()
                    created = true
                }
            }
            // This runs after both streams are closed; an empty source fails here, and the catch
            // then deletes the empty file that was created.
            require(destination.length() > 0L) {
                UiResourceText.get(
                    R.string.message_file_is_empty_choose_another_file,
                    UiLanguage.CHINESE
                )
            }
        } catch (failure: Exception) {
            // Remove the partially written file, only if this call created it.
            if (created && destination.exists() && !destination.delete()) {
                // A failed delete is attached as a suppressed IOException, so the original failure
                // is still the one that is thrown.
                failure.addSuppressed(IOException())
            }
            throw failure
        }
    }

    /**
     * Per-transfer ceilings: each may be lowered, but init rejects any value below one or above
     * the matching default.
     */
    data class Limits(
        val fileBytes: Long = MAX_FILE_BYTES,
        val expandedBytes: Long = MAX_EXPANDED_BYTES,
        val items: Int = MAX_ITEMS,
        val metadataBytes: Long = MAX_METADATA_BYTES
    ) {
        init {
            require(fileBytes in 1L..MAX_FILE_BYTES && expandedBytes in 1L..MAX_EXPANDED_BYTES)
            require(items in 1..MAX_ITEMS && metadataBytes in 1L..MAX_METADATA_BYTES)
        }
    }

    class Budget(private val maximum: Long) {
        private var used = 0L

        fun add(size: Int) {
            // Comparing against maximum - used instead of used + size avoids Long overflow. With
            // maximum 10 and used 7, add(3) passes and add(4) throws.
            require(size >= 0 && size <= maximum - used) { exceeded() }
            used += size
        }
    }
}
