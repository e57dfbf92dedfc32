/*
 * Supplies Filament material payloads from a precompiled asset when one is readable, and otherwise
 * builds them with filamat on a shared three-thread daemon pool. The companion holds process-wide
 * state: the AssetManager set by configureAssets, which has to be set before preparation for
 * assets to be tried, and one lock around compiler init and every build. Each instance caches its
 * payload bytes. prepareAsync schedules at most one background job at a time and queues callbacks,
 * and createIfReady turns the cached bytes into a Material for a given Engine.
 */
package com.melravia.app

import android.content.res.AssetManager
import android.util.Log
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.filamat.MaterialBuilder
import com.google.android.filament.filamat.MaterialPackage
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class RuntimeMaterialPackage(
    private val label: String,
    private val assetName: String? = null,
    private val buildPackage: () -> MaterialPackage,
) {
    companion object {
        /**
         * While this is null, loadPrecompiled returns null and compileInBackground goes straight
         * to compiling.
         */
        @Volatile private var precompiledAssets: AssetManager? = null

        fun configureAssets(assets: AssetManager) {
            precompiledAssets = assets
        }

        fun loadPrecompiled(path: String): ByteArray? {
            val assets = precompiledAssets ?: return null
            return runCatching {
                // An empty asset fails the check and is handled like a missing one: it is logged
                // and null is returned.
                assets.open(path).use { it.readBytes() }.also { check(it.isNotEmpty()) }
            }.onFailure {
                Log.w("MelraViaMaterial", "Precompiled $path unavailable; using compiler fallback", it)
            }.getOrNull()
        }

        // Daemon worker pool on which material packages are loaded or compiled.
        val compilerExecutor: ExecutorService = Executors.newFixedThreadPool(3) { runnable ->
            Thread(runnable, "MelraVia-material-compiler").apply { isDaemon = true }
        }

        val compilerInitLock = Any()
        var compilerInitialized = false

        fun ensureCompilerInitialized() {
            synchronized(compilerInitLock) {
                if (!compilerInitialized) {
                    MaterialBuilder.init()
                    compilerInitialized = true
                }
            }
        }

        /**
         * The build runs under the same lock as init, so at most one buildPackage runs at a time
         * across all instances, even with three pool threads.
         */
        fun <T> withCompiler(build: () -> T): T = synchronized(compilerInitLock) {
            ensureCompilerInitialized()
            build()
        }
    }

    private val stateLock = Any()
    @Volatile private var payload: ByteArray? = null
    private var compiling = false
    private val readyCallbacks = ArrayList<() -> Unit>()

    /**
     * Loads or compiles the package off the calling thread. [onReady] runs on the calling thread if the
     * package is already prepared, otherwise on a compiler thread once preparation succeeds.
     */
    fun prepareAsync(onReady: (() -> Unit)? = null) {
        val alreadyReady: Boolean
        val scheduleNow: Boolean
        // Readiness, callback queuing and claiming the compiling flag happen under one lock, so
        // concurrent callers schedule only one job and later callers just add callbacks.
        synchronized(stateLock) {
            alreadyReady = payload != null
            if (!alreadyReady) {
                onReady?.let { readyCallbacks += it }
            }
            scheduleNow = !alreadyReady && !compiling
            if (scheduleNow) compiling = true
        }
        if (alreadyReady) {
            onReady?.invoke()
            return
        }
        if (scheduleNow) compilerExecutor.execute { compileInBackground() }
    }

    private fun compileInBackground() {
        val resultPayload = runCatching {
            val assets = precompiledAssets
            val name = assetName
            val packaged = if (assets != null && name != null) {
                runCatching { assets.open(name).use { it.readBytes() } }
                    .onFailure { error ->
                        Log.w("MelraViaMaterial", "Precompiled $label unavailable; compiling fallback", error)
                    }
                    .getOrNull()
            } else {
                null
            }

            // Non-empty asset bytes are used as they are. An empty or unreadable asset falls
            // through to compiling.
            packaged?.takeIf { it.isNotEmpty() }?.let { bytes ->
                Log.i("MelraViaMaterial", "Loaded precompiled $label (${bytes.size} bytes)")
                bytes
            } ?: withCompiler { buildPackage() }.let { material ->
                check(material.isValid) { "$label shader compilation failed" }
                // duplicate gives its own position, so copying out the remaining bytes leaves the
                // package buffer's position unchanged.
                val source = material.buffer.duplicate()
                ByteArray(source.remaining()).also { source.get(it) }
            }
        }

        val callbacks = synchronized(stateLock) {
            resultPayload.getOrNull()?.let { payload = it }
            compiling = false
            // On failure the queued callbacks are dropped without running, and compiling is reset
            // so a later prepareAsync tries again.
            val ready = if (resultPayload.isSuccess) readyCallbacks.toList() else emptyList()
            readyCallbacks.clear()
            ready
        }
        resultPayload.exceptionOrNull()?.let {
            Log.e("MelraViaMaterial", "Unable to prepare $label", it)
        }
        // Callbacks run on the compiler thread after stateLock is released, so a slow callback
        // does not hold up other callers of prepareAsync.
        callbacks.forEach { it() }
    }

    /** Returns null until [prepareAsync] has finished compiling; never compiles on the calling thread. */
    fun createIfReady(engine: Engine): Material? {
        val source = payload ?: return null
        // Each call builds a new Material from the same cached bytes.
        val buffer = ByteBuffer.wrap(source)
        return Material.Builder().payload(buffer, buffer.remaining()).build(engine)
    }
}
