/*
 * Copies a picked or downloaded cover image into app-private storage, checking its size and
 * whether it decodes before it gets a final name. Both import entry points go through
 * importStream. It writes a hidden temp file through copyLimited, reads the image bounds, decodes
 * a downsampled copy, and then moves the temp file to a UUID-named target. The temp file is
 * deleted in every outcome. remove deletes only files sitting directly in the covers directory,
 * and isUsable repeats the checks for a path that already exists.
 */
package com.melravia.app

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class CoverStorage(private val context: Context) {
    /**
     * remove relies on every stored cover being a direct child of this directory.
     */
    private val directory = File(context.filesDir, "covers/GBA").apply { mkdirs() }

    @Throws(IOException::class)
    fun `import`(gameId: String, source: Uri): CoverResult = importStream(gameId) {
        context.contentResolver.openInputStream(source)
    }

    @Throws(IOException::class)
    fun importDownloaded(gameId: String, input: InputStream): CoverResult = importStream(gameId) { input }

    @Throws(IOException::class)
    private fun importStream(gameId: String, source: () -> InputStream?): CoverResult {
        // Characters other than letters, digits, dot, underscore and hyphen become '_', so "a/b c"
        // becomes "a_b_c" and the id cannot add path separators.
        val safeId = gameId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val temp = File(directory, ".$safeId-${System.nanoTime()}.tmp")
        val target = File(directory, "$safeId-${UUID.randomUUID()}.image")
        return try {
            val written = copyLimited(source, temp)
            require(written > 0) { "所选图片为空" }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only outWidth and outHeight are filled here; on undecodable data they stay -1, which
            // fails the range check below.
            BitmapFactory.decodeFile(temp.absolutePath, bounds)
            require(bounds.outWidth in MIN_DIMENSION..MAX_DIMENSION && bounds.outHeight in MIN_DIMENSION..MAX_DIMENSION) {
                "请选择 64–8192 像素的 PNG、JPG 或 WebP 图片"
            }
            // Example: for 5000x3000, 5000/2=2500 is still over 2048 but 5000/4=1250 passes, so
            // the sample is 4.
            val sampleSize = calculateSample(bounds.outWidth, bounds.outHeight)
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = BitmapFactory.decodeFile(temp.absolutePath, decodeOptions)
                ?: error("图片已损坏或格式不支持")
            // The bitmap only proves the data decodes, so it is freed at once.
            bitmap.recycle()
            moveAtomically(temp, target)
            CoverResult(target.absolutePath, bounds.outWidth, bounds.outHeight, written)
        } finally {
            // After a successful move the temp file no longer exists, so this only clears rejected
            // or partial copies.
            if (temp.exists()) temp.delete()
        }
    }

    /**
     * Returns the number of bytes copied; a null stream from the supplier ends in error() with the
     * "cannot read" message.
     */
    private fun copyLimited(source: () -> InputStream?, target: File): Long = source()?.use { input ->
        target.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The limit is checked before the write, so the chunk that crosses 20 MB is never
                // written.
                if (total > MAX_COVER_BYTES) throw IllegalArgumentException("封面文件不能超过 20 MB")
                output.write(buffer, 0, read)
            }
            output.flush()
            // Syncing puts the bytes on storage before the move gives the file its final name.
            output.fd.sync()
            total
        }
    } ?: error("无法读取所选图片")

    fun remove(path: String?): Boolean {
        if (path.isNullOrBlank()) return true
        val file = File(path)
        val insideDirectory = runCatching {
            // Only a file whose canonical parent is exactly the covers directory qualifies, and a
            // canonicalisation failure counts as outside.
            file.canonicalFile.parentFile == directory.canonicalFile
        }.getOrDefault(false)
        // A missing file counts as removed.
        return insideDirectory && (!file.exists() || file.delete())
    }

    private fun calculateSample(width: Int, height: Int): Int {
        var sample = 1
        while (width / sample > 2_048 || height / sample > 2_048) sample *= 2
        return sample
    }

    private fun moveAtomically(source: File, target: File) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Throwable) {
            // Used when the atomic move throws, for example where the filesystem cannot do an
            // atomic move.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    data class CoverResult(val path: String, val width: Int, val height: Int, val bytes: Long)

    companion object {
        private const val MIN_DIMENSION = 64
        private const val MAX_DIMENSION = 8_192
        private const val MAX_COVER_BYTES = 20L * 1024L * 1024L
        /**
         * Any exception yields false, and the fixed sample of 8 keeps the trial decode small.
         */
        fun isUsable(path: String?): Boolean = runCatching {
            if (path == null || !File(path).isFile) return@runCatching false
            val length = File(path).length()
            if (length !in 1..MAX_COVER_BYTES) return@runCatching false
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth !in MIN_DIMENSION..MAX_DIMENSION || bounds.outHeight !in MIN_DIMENSION..MAX_DIMENSION) {
                return@runCatching false
            }
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = 8 }
            val bitmap = BitmapFactory.decodeFile(path, decodeOptions) ?: return@runCatching false
            bitmap.recycle()
            true
        }.getOrDefault(false)
    }
}
