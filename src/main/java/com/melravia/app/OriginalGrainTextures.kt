/*
 * Loads the grain pixel payload once per process and turns it into a Filament texture for each
 * owner. The companion reads and validates the raw asset on the shared compiler executor. It
 * publishes the payload under a lock and runs the queued callbacks. Each instance then lazily
 * builds a mipmapped 512×512 RGBA8 texture on its first bind, caches it, and releases it in
 * destroy. bind throws if it is called before a successful prepareAsync.
 */
package com.melravia.app

import android.util.Log
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OriginalGrainTextures(private val engine: Engine) {
    private var surface: Texture? = null
    private val sampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.REPEAT,
    )

    fun bind(instance: MaterialInstance) {
        val texture = surface ?: run {
            val source = checkNotNull(payload) { "Mould-grain pixels not prepared" }
            // Ten levels is the full mip chain for 512 pixels (512, 256 … 1).
            val created = Texture.Builder()
                .width(512)
                .height(512)
                .levels(10)
                // Uploadable, sampleable and mipmap-generatable.
                .usage(536)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.RGBA8)
                .build(engine)
            // The pixel data is 512·512·4 = 1,048,576 bytes. flip rewinds the buffer so the upload
            // starts at the first pixel. On failure the texture is destroyed and surface stays
            // null, so a later bind retries.
            try {
                // Pixels follow the 20-byte header.
                val direct =
                    ByteBuffer.allocateDirect(512 * 512 * 4).put(source, 20, 512 * 512 * 4).flip()
                created.setImage(
                    engine,
                    0,
                    Texture.PixelBufferDescriptor(direct, Texture.Format.RGBA, Texture.Type.UBYTE),
                )
                created.generateMipmaps(engine)
            } catch (error: Throwable) {
                engine.destroyTexture(created)
                throw error
            }
            created.also { surface = it }
        }
        instance.setParameter("grainMap", texture, sampler)
    }

    fun destroy() {
        surface?.let(engine::destroyTexture)
        surface = null
    }

    companion object {
        @Volatile
        private var payload: ByteArray? = null
        private val lock = Any()
        private var preparing = false
        private val callbacks = mutableListOf<() -> Unit>()

        /**
         * If the payload is already loaded, onReady runs immediately on the caller's thread while
         * the lock is held. Otherwise it is queued, and only the first caller starts a load.
         */
        fun prepareAsync(onReady: () -> Unit) {
            synchronized(lock) {
                if (payload != null) {
                    onReady()
                    return
                }
                callbacks += onReady
                if (preparing) return
                preparing = true
            }
            RuntimeMaterialPackage.compilerExecutor.execute {
                val result = runCatching {
                    val data = checkNotNull(
                        RuntimeMaterialPackage.loadPrecompiled(
                            "materials/original-grain-surface.rgba",
                        ),
                    )
                    // Header: magic, width, height and two further fields, then RGBA pixels.
                    val header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                    // The reads run in order, and the total size must be exactly 20 + 1,048,576
                    // bytes.
                    check(
                        header.int == 0x52474C50 &&
                            header.int == 512 &&
                            header.int == 512 &&
                            header.int == 1 &&
                            header.int == 1 &&
                            data.size == 20 + 512 * 512 * 4,
                    ) { "Invalid mould-grain texture payload" }
                    data
                }
                // On failure the queued callbacks are discarded and preparing is reset, so the
                // next prepareAsync starts a fresh load.
                val waiters = synchronized(lock) {
                    payload = result.getOrNull()
                    preparing = false
                    val ready = if (result.isSuccess) callbacks.toList() else emptyList()
                    callbacks.clear()
                    ready
                }
                result.exceptionOrNull()?.let {
                    Log.e("MelraViaMaterial", "Mould-grain texture failed", it)
                }
                // Callbacks run on the executor thread, outside the lock.
                waiters.forEach { it() }
            }
        }
    }
}
