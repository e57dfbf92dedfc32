/*
 * Applies a separable Gaussian blur to packed ARGB ints. kernel builds normalized weights for a
 * given sigma. blurArgbPixels runs a horizontal pass into a float buffer holding premultiplied
 * channels, then a vertical pass over that buffer, then divides the alpha back out. Edges repeat
 * the nearest pixel. Premultiplying stops transparent pixels from bleeding their colour into
 * neighbours.
 */
package com.melravia.app

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.roundToInt

internal object CartridgeBackgroundGaussianBlur {
    fun kernel(sigma: Float): FloatArray {
        require(!sigma.isNaN() && !sigma.isInfinite() && sigma > 0f)
        // The radius spans three sigma; sigma 1.0 gives radius 3 and seven taps.
        val radius = ceil(sigma * 3f).toInt().coerceAtLeast(1)
        val kernel = FloatArray(radius * 2 + 1)
        val divisor = 2f * sigma * sigma
        var sum = 0f
        for (index in kernel.indices) {
            val offset = index - radius
            kernel[index] = exp(-(offset * offset) / divisor)
            sum += kernel[index]
        }
        // Normalizing the weights to sum 1 keeps the brightness of flat regions unchanged.
        for (index in kernel.indices) kernel[index] /= sum
        return kernel
    }

    fun blurArgbPixels(pixels: IntArray, width: Int, height: Int, kernel: FloatArray): IntArray {
        require(width > 0 && height > 0 && pixels.size == width * height)
        require(kernel.isNotEmpty() && kernel.size % 2 == 1)
        val radius = kernel.size / 2
        // Four floats per pixel, in alpha, red, green, blue order.
        val horizontal = FloatArray(pixels.size * 4)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var alpha = 0f
                var red = 0f
                var green = 0f
                var blue = 0f
                for (offset in kernel.indices) {
                    // Clamping repeats the border pixel instead of reading outside the row.
                    val sampleX = (x + offset - radius).coerceIn(0, width - 1)
                    val pixel = pixels[y * width + sampleX]
                    val weight = kernel[offset]
                    val sampleAlpha = (pixel ushr 24 and 0xFF) / 255f
                    alpha += sampleAlpha * weight
                    // Each colour is weighted by its own alpha, so this buffer holds premultiplied
                    // values.
                    red += (pixel ushr 16 and 0xFF) * sampleAlpha * weight
                    green += (pixel ushr 8 and 0xFF) * sampleAlpha * weight
                    blue += (pixel and 0xFF) * sampleAlpha * weight
                }
                val base = (y * width + x) * 4
                horizontal[base] = alpha
                horizontal[base + 1] = red
                horizontal[base + 2] = green
                horizontal[base + 3] = blue
            }
        }

        val output = IntArray(pixels.size)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var alpha = 0f
                var red = 0f
                var green = 0f
                var blue = 0f
                for (offset in kernel.indices) {
                    val sampleY = (y + offset - radius).coerceIn(0, height - 1)
                    val base = (sampleY * width + x) * 4
                    val weight = kernel[offset]
                    alpha += horizontal[base] * weight
                    red += horizontal[base + 1] * weight
                    green += horizontal[base + 2] * weight
                    blue += horizontal[base + 3] * weight
                }
                // Alpha was kept in 0..1, so it is rescaled to 0..255 here.
                val outputAlpha = (alpha * 255f).roundToInt().coerceIn(0, 255)
                output[y * width + x] =
                    (outputAlpha shl 24) or
                    (channelValue(alpha, red) shl 16) or
                    (channelValue(alpha, green) shl 8) or
                    channelValue(alpha, blue)
            }
        }
        return output
    }

    /**
     * Removes the premultiplication; a fully transparent result gets a colour of zero.
     */
    private fun channelValue(alpha: Float, premultiplied: Float): Int {
        if (alpha <= 0f) return 0
        return (premultiplied / alpha).roundToInt().coerceIn(0, 255)
    }
}
