/*
 * Holds cover pixels and turns them into a mipmapped Filament texture. createTexture builds a
 * fixed 1024 × 1024 sRGB texture, uploads level 0 as RGBA unsigned bytes and generates the other
 * levels, so pixels must hold 1024 × 1024 × 4 = 4,194,304 bytes. If any step throws, the texture
 * is destroyed before the exception is rethrown.
 */
package com.melravia.app

import com.google.android.filament.Engine
import com.google.android.filament.Texture

import java.nio.ByteBuffer

internal class PreparedCartridgeCover(private val pixels: ByteBuffer) {

    /**
     * Returns a new read-only view rewound to zero, so callers cannot write the pixels or move
     * each other's position, although they share the same bytes.
     */
    fun pixelBuffer(): ByteBuffer = pixels.asReadOnlyBuffer().also { it.rewind() }

    fun createTexture(engine: Engine): Texture {
        val texture = Texture.Builder()
            .width(1024)
            .height(1024)
            .levels(255)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.SRGB8_A8)
            // Uploadable, sampleable and mipmap generation.
            .usage(536)
            .build(engine)
        try {
            texture.setImage(
                engine,
                0,
                Texture.PixelBufferDescriptor(
                    pixelBuffer(),
                    Texture.Format.RGBA,
                    Texture.Type.UBYTE,
                ),
            )
            texture.generateMipmaps(engine)
            return texture
        } catch (throwable: Throwable) {
            engine.destroyTexture(texture)
            throw throwable
        }
    }
}
