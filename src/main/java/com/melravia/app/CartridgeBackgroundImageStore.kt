/*
 * Copies a picked image from a content Uri into app-private storage under a random UUID id. The
 * image must be non-empty, at most 20 MiB, a static PNG, JPEG or WebP by its leading bytes,
 * 64–8192 px per side and fully decodable. Bytes stream into a hidden temp file, which is synced,
 * probed and moved to "<id>.image". Every lookup by id goes through resolve.
 */
package com.melravia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Stores imported background images in a private app directory. Every import is checked for
 * size, format and dimensions before this store returns its id.
 */
class CartridgeBackgroundImageStore(
    context: Context,
    directoryName: String = "cartridge-backgrounds",
) {
    private val directory = File(context.applicationContext.filesDir, directoryName).apply {
        // Only these two directory names are accepted; any other throws IllegalArgumentException
        // from the constructor.
        require(directoryName == "cartridge-backgrounds" || directoryName == "gameplay-backgrounds")
        mkdirs()
    }
    private val resolver = context.applicationContext.contentResolver

    @Throws(IOException::class)
    fun importImage(source: Uri): String {
        val id = UUID.randomUUID().toString()
        // The leading dot and .tmp suffix keep a half-written import from matching resolve's
        // "<id>.image" pattern.
        val temporary = File(directory, ".$id.tmp")
        val destination = File(directory, "$id.image")
        try {
            (resolver.openInputStream(source) ?: error("无法读取所选图片")).use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    val header = ByteArrayOutputStream(CartridgeBackgroundImageStore.MAX_HEADER_BYTES)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Checked before the chunk is written, so the temp file never grows past
                        // 20 MiB; this and the checks below throw IllegalArgumentException or
                        // IllegalStateException, not IOException.
                        require(total <= CartridgeBackgroundImageStore.MAX_BYTES) { "图片文件不能超过 20 MB" }
                        // Only the first MiB is kept for sniffing: with 64 KiB reads that is
                        // sixteen full chunks, after which header.size() equals the cap and
                        // copying into it stops.
                        if (header.size() < CartridgeBackgroundImageStore.MAX_HEADER_BYTES) {
                            header.write(buffer, 0, read.coerceAtMost(CartridgeBackgroundImageStore.MAX_HEADER_BYTES - header.size()))
                        }
                        output.write(buffer, 0, read)
                    }
                    require(total > 0) { "所选图片为空" }
                    require(CartridgeBackgroundPolicy.isSupportedStaticImageHeader(header.toByteArray())) {
                        "请选择静态 PNG、JPG 或 WebP 图片，暂不支持动图"
                    }
                    output.flush()
                    // Syncing before close puts the bytes on storage before the file is probed and
                    // renamed.
                    output.fd.sync()
                }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temporary.absolutePath, bounds)
            require(bounds.outWidth in MIN_DIMENSION..MAX_DIMENSION && bounds.outHeight in MIN_DIMENSION..MAX_DIMENSION) {
                "请选择 $MIN_DIMENSION–$MAX_DIMENSION 像素的 PNG、JPG 或 WebP 图片"
            }
            // A real decode must succeed; the bitmap is only a check and is recycled at once.
            val cropped = CartridgeBackgroundBitmapDecoder.decodeFile(temporary, 480, 270)
                ?: error("图片已损坏或格式不支持")
            cropped.recycle()
            moveAtomically(temporary, destination)
            return id
        } finally {
            // Runs on success and failure alike; after a successful move the temp path no longer
            // exists.
            temporary.delete()
        }
    }

    fun exists(id: String): Boolean = resolve(id)?.isFile == true

    internal fun storedFile(id: String): File? = resolve(id)

    fun decode(id: String, width: Int, height: Int): Bitmap? =
        resolve(id)?.let { CartridgeBackgroundBitmapDecoder.decodeFile(it, width, height) }

    fun discard(id: String) {
        resolve(id)?.let { runCatching { it.delete() } }
    }

    private fun resolve(id: String): File? {
        // Ids the preference codec rejects give null, so exists, storedFile, decode and discard
        // all treat them as missing.
        val safeId = CartridgeBackgroundPreferenceCodec.decodeImageId(id) ?: return null
        val file = File(directory, "$safeId.image")
        // Canonical paths catch ids that would escape or nest inside the directory; any error
        // while resolving counts as outside.
        val contained = runCatching { file.canonicalFile.parentFile == directory.canonicalFile }
            .getOrDefault(false)
        return file.takeIf { contained }
    }

    private fun moveAtomically(source: File, target: File) {
        // Falls back to a plain move if the atomic one throws; if that also fails the error is
        // rethrown.
        runCatching {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }.recoverCatching {
            Files.move(source.toPath(), target.toPath())
        }.getOrThrow()
    }

    companion object {
        const val MIN_DIMENSION = 64
        const val MAX_DIMENSION = 8_192
        const val MAX_BYTES = 20L * 1024L * 1024L
        const val MAX_HEADER_BYTES = 1_048_576
    }
}
