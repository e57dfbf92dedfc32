/*
 * Produces a blurred cover bitmap. It shrinks the source so its longer edge is at most 480,
 * converts the dp blur radius into work-bitmap pixels, blurs with CartridgeBackgroundGaussianBlur
 * and writes the result into a new ARGB_8888 bitmap. On success the source is recycled and must
 * not be used again. On failure only the intermediates are released and the error is rethrown.
 */
package com.melravia.app

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object CartridgeBackgroundBitmapEffects {
    const val BLUR_WORK_MAX_EDGE = 480
    const val COVER_BLUR_SIGMA_DP = 8f

    fun blurCover(source: Bitmap, targetWidth: Int, density: Float): Bitmap {
        require(targetWidth > 0)
        var scaled: Bitmap? = null
        var blurred: Bitmap? = null
        return try {
            val scale = min(1f, BLUR_WORK_MAX_EDGE.toFloat() / max(source.width, source.height))
            val width = (source.width * scale).roundToInt().coerceAtLeast(1)
            val height = (source.height * scale).roundToInt().coerceAtLeast(1)
            val candidate = Bitmap.createScaledBitmap(source, width, height, true)
            // createScaledBitmap may return the source itself; only a distinct copy is tracked, so
            // the source is never freed as an intermediate.
            scaled = candidate.takeUnless { it == source }
            val pixels = IntArray(width * height).also { candidate.getPixels(it, 0, width, 0, 0, width, height) }
            val safeDensity = if (density.isFinite() && density > 0f) density else 1f
            // Scaling by width/targetWidth keeps the blur looking like 8 dp once the small bitmap
            // is stretched. At density 2.75, width 480 and target 1080, sigma is about 9.78.
            val sigma = (safeDensity * COVER_BLUR_SIGMA_DP * width / targetWidth).coerceAtLeast(0.35f)
            val blurredPixels = CartridgeBackgroundGaussianBlur.blurArgbPixels(
                pixels,
                width,
                height,
                CartridgeBackgroundGaussianBlur.kernel(sigma),
            )
            val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            blurred = output
            output.setPixels(blurredPixels, 0, width, 0, 0, width, height)
            scaled?.takeIf { !it.isRecycled }?.recycle()
            scaled = null
            source.takeIf { !it.isRecycled }?.recycle()
            output
        } catch (error: Throwable) {
            // On failure the source stays usable; only intermediates are released.
            blurred?.takeIf { !it.isRecycled }?.recycle()
            scaled?.takeIf { !it.isRecycled }?.recycle()
            throw error
        }
    }
}
