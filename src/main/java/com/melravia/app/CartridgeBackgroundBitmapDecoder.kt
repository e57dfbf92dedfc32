/*
 * Turns an image file or stream into a bitmap with the target's aspect ratio, for use as a
 * background. Each path first reads only the image bounds and picks a power-of-two sample size. It
 * then decodes, center-crops to the target aspect and caps the longer edge at 1280 pixels. Only
 * the file path applies EXIF orientation before cropping. Any throwable in either path becomes a
 * null result, and each intermediate bitmap is recycled once a new one replaces it.
 */
package com.melravia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object CartridgeBackgroundBitmapDecoder {
    /**
     * Longest edge, in pixels, that cropAndScale lets through; larger crops are scaled down to it.
     */
    private const val MAX_OUTPUT_EDGE = 1_280

    fun decodeFile(file: File, targetWidth: Int, targetHeight: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A zero size means the data could not be read as an image; require throws here and
        // runCatching turns that into null.
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // Targets are clamped to at least 1 so the halving loop in sampleSize has a positive bound
        // to stop at.
        val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetWidth.coerceAtLeast(1), targetHeight.coerceAtLeast(1))
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: error("decode failed")
        // Missing or unreadable EXIF data falls back to normal orientation instead of failing the
        // whole decode.
        val orientation = runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        cropAndScale(orient(decoded, orientation), targetWidth, targetHeight)
    }.getOrNull()

    /**
     * open is called twice, once for bounds and once for pixels, so each call must return a fresh
     * stream positioned at the start.
     */
    fun decodeStream(open: () -> InputStream?, targetWidth: Int, targetHeight: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode always yields no bitmap; only the stream itself must exist.
        (open() ?: error("open failed")).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetWidth.coerceAtLeast(1), targetHeight.coerceAtLeast(1))
        val decoded = open()?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: error("decode failed")
        cropAndScale(decoded, targetWidth, targetHeight)
    }.getOrNull()

    /**
     * Doubles the sample while one more halving still leaves both sides at or above the target.
     * For 4000x3000 into 1080x720, sample 2 gives 2000x1500, and sample 4 would give 1000, below
     * 1080, so 2 is returned.
     */
    private fun sampleSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Int {
        var sample = 1
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) sample *= 2
        return sample
    }

    /**
     * Transpose and transverse mirror horizontally after rotating; normal or unknown codes return
     * the source untouched.
     */
    private fun orient(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        // createBitmap can hand back the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (oriented != source) source.recycle()
        return oriented
    }

    private fun cropAndScale(source: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        val safeWidth = targetWidth.coerceAtLeast(1)
        val safeHeight = targetHeight.coerceAtLeast(1)
        val targetAspect = safeWidth.toFloat() / safeHeight.toFloat()
        val sourceAspect = source.width.toFloat() / source.height.toFloat()
        var cropX = 0
        var cropY = 0
        var cropWidth: Int
        val cropHeight: Int
        // A wider source keeps full height and trims the sides; otherwise it keeps full width and
        // trims top and bottom. For 2000x1500 into 1080x720, with aspect 1.5, the crop is
        // 2000x1333 with cropY 83.
        if (sourceAspect > targetAspect) {
            cropHeight = source.height
            cropWidth = (source.height * targetAspect).toInt().coerceIn(1, source.width)
            cropX = (source.width - cropWidth) / 2
        } else {
            cropWidth = source.width
            cropHeight = (source.width / targetAspect).toInt().coerceIn(1, source.height)
            cropY = (source.height - cropHeight) / 2
        }
        // An unchanged rectangle skips the copy, so the source is not recycled while it is still
        // the result.
        val cropped = if (cropX != 0 || cropY != 0 || cropWidth != source.width || cropHeight != source.height) {
            Bitmap.createBitmap(source, cropX, cropY, cropWidth, cropHeight).also { source.recycle() }
        } else {
            source
        }
        // Continuing the example, cap is 1280/2000 = 0.64, giving an output of 1280x853.
        val cap = min(1f, MAX_OUTPUT_EDGE.toFloat() / max(cropWidth, cropHeight))
        val outputWidth = (cropWidth * cap).roundToInt().coerceAtLeast(1)
        val outputHeight = (cropHeight * cap).roundToInt().coerceAtLeast(1)
        if (cropped.width == outputWidth && cropped.height == outputHeight) return cropped
        val scaled = Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true)
        if (scaled != cropped) cropped.recycle()
        return scaled
    }
}
