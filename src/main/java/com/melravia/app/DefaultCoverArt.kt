/*
 * Produces fallback cover art both as bitmaps and as square atlas pixel buffers, keeping palettes,
 * rendered covers and atlases in small LRU caches. bitmap renders through MimiCovers. atlasPixels
 * draws that bitmap into a fixed region of a 768-pixel texture and caches the resulting pixel
 * buffer. Both use one cache key, so a given state, frame, language, moment and shell color maps
 * to one cached bitmap and one cached atlas.
 */
package com.melravia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.LruCache
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.math.max

internal object DefaultCoverArt {
    const val WIDTH = 576
    const val HEIGHT = 336
    const val ATLAS_SIZE = 768

    private const val LOGICAL_WIDTH = 192
    private const val LOGICAL_HEIGHT = 112
    private const val ART_SCALE = 3
    private val palettes = LruCache<Int, MimiCovers.Palette>(16)
    private val bitmaps = LruCache<String, Bitmap>(16)
    private val atlases = LruCache<String, ByteBuffer>(12)

    private fun paletteFor(shellColor: Int): MimiCovers.Palette = palettes.get(shellColor) ?: MimiCovers.Palette(shellColor).also {
        palettes.put(shellColor, it)
    }

    /**
     * Only ACTIVE covers vary by frame, folded into 12 steps (13 becomes 1, -1 becomes 11). Every
     * other state uses frame 0, so all of its frames share one entry.
     */
    private fun key(
        state: CoverPresentation,
        frameIndex: Int,
        language: UiLanguage,
        moment: CoverMoment,
        shellColor: Int
    ): String = "$language:$state:${if (state == CoverPresentation.ACTIVE) Math.floorMod(frameIndex, 12) else 0}:$moment:$shellColor"

    fun bitmap(
        state: CoverPresentation = CoverPresentation.DEFAULT,
        frameIndex: Int = 0,
        language: UiLanguage = UiLanguage.CHINESE,
        moment: CoverMoment = CoverMoment(),
        shellColor: Int = DEFAULT_CARTRIDGE_SHELL_COLOR
    ): Bitmap {
        val cacheKey = key(state, frameIndex, language, moment, shellColor)
        return bitmaps.get(cacheKey) ?: MimiCovers.render(
            moment = moment,
            state = state,
            workFrame = Math.floorMod(frameIndex, 12),
            language = language,
            palette = paletteFor(shellColor)
        ).also { bitmaps.put(cacheKey, it) }
    }

    fun atlasPixels(
        state: CoverPresentation,
        frameIndex: Int,
        language: UiLanguage = UiLanguage.CHINESE,
        moment: CoverMoment = CoverMoment(),
        shellColor: Int = DEFAULT_CARTRIDGE_SHELL_COLOR
    ): ByteBuffer {
        val cacheKey = key(state, frameIndex, language, moment, shellColor)
        val cached = atlases.get(cacheKey) ?: Bitmap.createBitmap(ATLAS_SIZE, ATLAS_SIZE, Bitmap.Config.ARGB_8888).let { bitmap ->
            val canvas = Canvas(bitmap)
            canvas.drawColor(paletteFor(shellColor).paper)
            // Fit the cover into its atlas region, clipped and flipped vertically around the region's center.
            val scale = max(526.08f / WIDTH, 266.49597f / HEIGHT)
            val scaledWidth = WIDTH * scale
            val scaledHeight = HEIGHT * scale
            val left = (526.08f - scaledWidth) / 2f + 124.416f
            val top = (266.49597f - scaledHeight) / 2f + 232.70401f
            val right = (scaledWidth + 526.08f) / 2f + 124.416f
            val bottom = (scaledHeight + 266.49597f) / 2f + 232.70401f
            canvas.save()
            canvas.clipRect(124.416f, 232.70401f, 650.49603f, 499.19998f)
            canvas.scale(1f, -1f, 526.08f / 2f + 124.416f, 266.49597f / 2f + 232.70401f)
            val scaled = bitmap(state, frameIndex, language, moment, shellColor)
            // With filtering off, the scaled pixels stay hard-edged.
            val paint = Paint().apply { isFilterBitmap = false }
            canvas.drawBitmap(scaled, null, RectF(left, top, right, bottom), paint)
            canvas.restore()
            val pixels = IntArray(ATLAS_SIZE * ATLAS_SIZE)
            bitmap.getPixels(pixels, 0, ATLAS_SIZE, 0, 0, ATLAS_SIZE, ATLAS_SIZE)
            // The temporary bitmap is freed once its pixels have been copied out.
            bitmap.recycle()
            ArgbRgbaPixels.directBuffer(pixels)
        }.also { atlases.put(cacheKey, it) }
        // Each caller gets its own position and limit over the shared cached content, starting at
        // zero. The Buffer cast calls the base-class rewind, which avoids the ByteBuffer override
        // that older runtimes lack.
        return cached.duplicate().apply { (this as Buffer).rewind() }
    }

}
