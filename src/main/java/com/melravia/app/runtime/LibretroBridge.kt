/*
 * Wraps the entry points of the melravia_native library as Kotlin calls. Each call names one
 * loaded core by an opaque Long handle, and any state for that handle lives on the native side;
 * this object only remembers whether the library loaded. loadCore produces the handle and uses 0L
 * as its failure value. Every other wrapper refuses to cross into native code when the library is
 * absent or the handle is 0L, and catches native exceptions so the caller gets a fixed fallback
 * value. The expected order is: load a core, configure or read its options, start it on a Surface,
 * drive input, audio and statistics per frame, stop, then unload.
 */
package com.melravia.app.runtime

import android.view.Surface
import com.melravia.app.CoreOptionPolicy
import com.melravia.app.CoreOptionRawDefinition
import com.melravia.app.DisplayMode
import com.melravia.app.DisplayRuntimeSnapshot
import com.melravia.app.VideoFilter
import java.io.File

object LibretroBridge {
    /**
     * Runs once, when the object is first touched. runCatching swallows a failed load, so the
     * object still initializes, this flag becomes false, and every wrapper returns its fallback
     * instead of throwing UnsatisfiedLinkError.
     */
    private val nativeAvailable = runCatching {
        System.loadLibrary("melravia_native")
    }.isSuccess

    fun isAvailable(): Boolean = nativeAvailable

    /**
     * Returns 0L when the library is missing, the file does not exist or the native call throws.
     * Every other method treats 0L as "no core", so this value can safely be passed on.
     */
    fun loadCore(file: File): Long {
        if (!nativeAvailable || !file.exists()) return 0L
        return runCatching { nativeLoadCore(file.absolutePath) }.getOrDefault(0L)
    }

    /**
     * Checks the whole batch before anything reaches native code. More than 128 entries, or any
     * key or value that fails CoreOptionPolicy, returns false, so no partial set is ever sent.
     * Because both arrays are built from one key-sorted list, they line up index by index. For
     * example, {"b"="1","a"="2"} becomes keys [a,b] and values [2,1]. A native throw also yields
     * false.
     */
    fun configureCoreOptions(handle: Long, options: Map<String, String>): Boolean {
        if (!nativeAvailable || handle == 0L || options.size > 128) return false
        val sorted = options.entries.sortedBy { it.key }
        for (entry in sorted) {
            if (!CoreOptionPolicy.isSafeKey(entry.key) || !CoreOptionPolicy.isSafeValue(entry.value)) return false
        }
        return runCatching {
            nativeConfigureCoreOptions(
                handle,
                sorted.map { it.key }.toTypedArray(),
                sorted.map { it.value }.toTypedArray(),
            )
        }.getOrDefault(false)
    }

    /**
     * Reads at most the first 128 keys, and a null key array counts as empty. Each key is queried
     * on its own. A null label becomes "" and a null values array becomes an empty list. A failure
     * while reading one key drops only that option, because of the inner runCatching. The outer
     * runCatching returns an empty list only if fetching the keys throws.
     */
    fun coreOptions(handle: Long): List<CoreOptionRawDefinition> {
        if (!nativeAvailable || handle == 0L) return emptyList()
        return runCatching {
            (nativeGetCoreOptionKeys(handle) ?: emptyArray())
                .take(128)
                .mapNotNull { key ->
                    // Options without a default or current value are skipped.
                    runCatching {
                        CoreOptionRawDefinition(
                            key = key,
                            coreLabel = nativeGetCoreOptionLabel(handle, key).orEmpty(),
                            values = (nativeGetCoreOptionValues(handle, key) ?: emptyArray()).toList(),
                            defaultValue = requireNotNull(nativeGetCoreOptionDefaultValue(handle, key)),
                            currentValue = requireNotNull(nativeGetCoreOptionCurrentValue(handle, key)),
                        )
                    }.getOrNull()
                }
        }.getOrDefault(emptyList())
    }

    /**
     * The ROM is handed over both as bytes and as a path, and both directories are passed as
     * absolute paths. Returns false when there is no library or core, or when the native call
     * throws; otherwise it returns the native result.
     */
    fun start(handle: Long, surface: Surface, rom: ByteArray, romPath: String, systemDir: File, saveDir: File): Boolean {
        if (!nativeAvailable || handle == 0L) return false
        return runCatching {
            nativeStart(handle, surface, rom, romPath, systemDir.absolutePath, saveDir.absolutePath)
        }.getOrDefault(false)
    }

    /**
     * The stop, input and pause wrappers return nothing. Calls without a library or with handle 0L
     * are dropped silently, as are native exceptions.
     */
    fun stop(handle: Long) { if (nativeAvailable && handle != 0L) runCatching { nativeStop(handle) } }
    fun setInput(handle: Long, id: Int, pressed: Boolean) { if (nativeAvailable && handle != 0L) runCatching { nativeSetInput(handle, id, pressed) } }
    fun setPaused(handle: Long, paused: Boolean) { if (nativeAvailable && handle != 0L) runCatching { nativeSetPaused(handle, paused) } }
    fun prepareDisplay(handle: Long): Boolean = nativeAvailable && handle != 0L &&
        runCatching { nativePrepareDisplay(handle) }.getOrDefault(false)
    /**
     * requested defaults to 0 and is passed through unchanged. The result falls back to 1 when
     * there is no library or core, or when the native call throws.
     */
    fun playbackSpeed(handle: Long, requested: Int = 0): Int = if (nativeAvailable && handle != 0L) {
        runCatching { nativePlaybackSpeed(handle, requested) }.getOrDefault(1)
    } else 1
    fun setSurface(handle: Long, surface: Surface?): Boolean = nativeAvailable && handle != 0L &&
        runCatching { nativeSetSurface(handle, surface) }.getOrDefault(false)
    /**
     * Returns null when there is no library or core, or when the native call throws, so null does
     * not tell these cases apart from a native null.
     */
    fun readSaveRam(handle: Long): ByteArray? = if (!nativeAvailable || handle == 0L) null else runCatching { nativeReadSaveRam(handle) }.getOrNull()
    /**
     * An empty array is rejected before any native call and returns false. serializeState and
     * unserializeState below follow the same null and empty rules.
     */
    fun writeSaveRam(handle: Long, data: ByteArray): Boolean = nativeAvailable && handle != 0L && data.isNotEmpty() &&
        runCatching { nativeWriteSaveRam(handle, data) }.getOrDefault(false)
    fun serializeState(handle: Long): ByteArray? = if (!nativeAvailable || handle == 0L) null else runCatching { nativeSerializeState(handle) }.getOrNull()
    fun unserializeState(handle: Long, data: ByteArray): Boolean = nativeAvailable && handle != 0L && data.isNotEmpty() &&
        runCatching { nativeUnserializeState(handle, data) }.getOrDefault(false)
    /**
     * The native side fills output and returns how many values it wrote. The result is 0 without a
     * core or on a throw, and output is then left untouched.
     */
    fun readAudio(handle: Long, output: ShortArray): Int = if (!nativeAvailable || handle == 0L) 0 else runCatching { nativeReadAudio(handle, output) }.getOrDefault(0)
    /**
     * The fallback is ten zeros. The length of an array returned by native code is not checked
     * here.
     */
    fun performanceSnapshot(handle: Long): LongArray = if (!nativeAvailable || handle == 0L) LongArray(10) else runCatching { nativeGetPerformanceSnapshot(handle) }.getOrDefault(LongArray(10))
    fun clearAudio(handle: Long) { if (nativeAvailable && handle != 0L) runCatching { nativeClearAudio(handle) } }
    fun queuedAudioFrames(handle: Long): Long = if (!nativeAvailable || handle == 0L) 0L else runCatching { nativeGetQueuedAudioFrames(handle) }.getOrDefault(0L)
    fun droppedAudioFrames(handle: Long): Long = if (!nativeAvailable || handle == 0L) 0L else runCatching { nativeGetDroppedAudioFrames(handle) }.getOrDefault(0L)
    fun producedAudioFrames(handle: Long): Long = if (!nativeAvailable || handle == 0L) 0L else runCatching { nativeGetProducedAudioFrames(handle) }.getOrDefault(0L)
    fun emulatedFrames(handle: Long): Long = if (!nativeAvailable || handle == 0L) 0L else runCatching { nativeGetEmulatedFrames(handle) }.getOrDefault(0L)
    fun presentedVideoFrames(handle: Long): Long = if (!nativeAvailable || handle == 0L) 0L else runCatching { nativeGetPresentedVideoFrames(handle) }.getOrDefault(0L)
    fun measuredFrameRate(handle: Long): Double = if (!nativeAvailable || handle == 0L) 0.0 else runCatching { nativeGetMeasuredFrameRate(handle) }.getOrDefault(0.0)
    fun lastVideoDrawMillis(handle: Long): Double = if (!nativeAvailable || handle == 0L) 0.0 else runCatching { nativeGetLastVideoDrawMillis(handle) }.getOrDefault(0.0)
    fun isGpuRendererActive(handle: Long): Boolean = nativeAvailable && handle != 0L &&
        runCatching { nativeIsGpuRendererActive(handle) }.getOrDefault(false)
    /**
     * Falls back to DisplayRuntimeSnapshot.unavailable() when there is no library or core, or when
     * either the native read or fromNative throws.
     */
    fun displayRuntimeSnapshot(handle: Long): DisplayRuntimeSnapshot = if (!nativeAvailable || handle == 0L) {
        DisplayRuntimeSnapshot.unavailable()
    } else {
        runCatching { DisplayRuntimeSnapshot.fromNative(nativeGetDisplayRuntimeSnapshot(handle)) }
            .getOrDefault(DisplayRuntimeSnapshot.unavailable())
    }
    /**
     * The mask keeps the low 24 bits and drops the top byte, so 0xFF336699 is sent as 0x336699.
     * The filter and display mode cross over as their nativeMode integers.
     */
    fun setVideoConfig(handle: Long, filter: VideoFilter, shellColor: Int, displayMode: DisplayMode) {
        if (nativeAvailable && handle != 0L) runCatching {
            nativeSetVideoConfig(handle, filter.nativeMode, shellColor and 0x00FF_FFFF, displayMode.nativeMode)
        }
    }
    /**
     * Shares one native call with clearCustomViewport below, with enabled set to true.
     */
    fun setCustomViewport(handle: Long, left: Float, top: Float, width: Float, height: Float) {
        if (nativeAvailable && handle != 0L) runCatching {
            nativeSetCustomViewport(handle, true, left, top, width, height)
        }
    }
    /**
     * Sends enabled=false with left and top 0 and width and height 1. The rectangle is therefore a
     * fixed value, not the last custom one.
     */
    fun clearCustomViewport(handle: Long) {
        if (nativeAvailable && handle != 0L) runCatching {
            nativeSetCustomViewport(handle, false, 0f, 0f, 1f, 1f)
        }
    }
    fun setControllerMode(handle: Long, active: Boolean) {
        if (nativeAvailable && handle != 0L) runCatching { nativeSetControllerMode(handle, active) }
    }
    /**
     * sampleRate and frameRate fall back to 44100 and 60.0, not to zero. At those defaults one
     * frame spans 44100 / 60.0 = 735 samples.
     */
    fun sampleRate(handle: Long): Int = if (!nativeAvailable || handle == 0L) 44100 else runCatching { nativeGetSampleRate(handle) }.getOrDefault(44100)
    fun frameRate(handle: Long): Double = if (!nativeAvailable || handle == 0L) 60.0 else runCatching { nativeGetFrameRate(handle) }.getOrDefault(60.0)
    fun networkState(handle: Long): Int = if (!nativeAvailable || handle == 0L) 0 else runCatching { nativeGetNetworkState(handle) }.getOrDefault(0)
    /**
     * The fallback is six zeros, and a native array's length is not checked.
     */
    fun networkDiagnostics(handle: Long): LongArray =
        if (!nativeAvailable || handle == 0L) LongArray(6) else runCatching { nativeGetNetworkDiagnostics(handle) }.getOrDefault(LongArray(6))

    /**
     * The network calls return nothing, so whether hosting or joining worked can only be seen
     * afterwards through networkState and networkDiagnostics.
     */
    fun startHost(handle: Long, port: Int) { if (nativeAvailable && handle != 0L) runCatching { nativeStartHost(handle, port) } }
    fun joinHost(handle: Long, host: String, port: Int) { if (nativeAvailable && handle != 0L) runCatching { nativeJoinHost(handle, host, port) } }
    fun stopNetwork(handle: Long) { if (nativeAvailable && handle != 0L) runCatching { nativeStopNetwork(handle) } }
    /**
     * Only the native side is told. The caller's copy of the handle stays nonzero, so later calls
     * with it still pass the zero check.
     */
    fun unloadCore(handle: Long) { if (nativeAvailable && handle != 0L) runCatching { nativeUnloadCore(handle) } }

    /**
     * These bodies come from melravia_native. Calling one after loading failed throws
     * UnsatisfiedLinkError, which is why every wrapper checks nativeAvailable first.
     */
    private external fun nativeLoadCore(path: String): Long
    /**
     * keys and values are parallel arrays of equal length, in the key order built by
     * configureCoreOptions.
     */
    private external fun nativeConfigureCoreOptions(handle: Long, keys: Array<String>, values: Array<String>): Boolean
    private external fun nativeGetCoreOptionKeys(handle: Long): Array<String>?
    private external fun nativeGetCoreOptionLabel(handle: Long, key: String): String?
    private external fun nativeGetCoreOptionValues(handle: Long, key: String): Array<String>?
    private external fun nativeGetCoreOptionDefaultValue(handle: Long, key: String): String?
    private external fun nativeGetCoreOptionCurrentValue(handle: Long, key: String): String?
    private external fun nativeStart(handle: Long, surface: Surface?, rom: ByteArray, romPath: String, systemDir: String, saveDir: String): Boolean
    private external fun nativeStop(handle: Long)
    private external fun nativeSetInput(handle: Long, id: Int, pressed: Boolean)
    private external fun nativeSetPaused(handle: Long, paused: Boolean)
    private external fun nativePrepareDisplay(handle: Long): Boolean
    private external fun nativePlaybackSpeed(handle: Long, requested: Int): Int
    private external fun nativeSetSurface(handle: Long, surface: Surface?): Boolean
    private external fun nativeReadSaveRam(handle: Long): ByteArray?
    private external fun nativeWriteSaveRam(handle: Long, data: ByteArray): Boolean
    private external fun nativeSerializeState(handle: Long): ByteArray?
    private external fun nativeUnserializeState(handle: Long, data: ByteArray): Boolean
    private external fun nativeReadAudio(handle: Long, output: ShortArray): Int
    private external fun nativeGetPerformanceSnapshot(handle: Long): LongArray
    private external fun nativeClearAudio(handle: Long)
    private external fun nativeGetQueuedAudioFrames(handle: Long): Long
    private external fun nativeGetDroppedAudioFrames(handle: Long): Long
    private external fun nativeGetProducedAudioFrames(handle: Long): Long
    private external fun nativeGetEmulatedFrames(handle: Long): Long
    private external fun nativeGetPresentedVideoFrames(handle: Long): Long
    private external fun nativeGetMeasuredFrameRate(handle: Long): Double
    private external fun nativeGetLastVideoDrawMillis(handle: Long): Double
    private external fun nativeIsGpuRendererActive(handle: Long): Boolean
    /**
     * The raw array is interpreted only by DisplayRuntimeSnapshot.fromNative.
     */
    private external fun nativeGetDisplayRuntimeSnapshot(handle: Long): LongArray
    private external fun nativeSetVideoConfig(handle: Long, filter: Int, shellColor: Int, displayMode: Int)
    /**
     * enabled chooses between the custom rectangle and the default rectangle.
     */
    private external fun nativeSetCustomViewport(handle: Long, enabled: Boolean, left: Float, top: Float, width: Float, height: Float)
    private external fun nativeSetControllerMode(handle: Long, active: Boolean)
    private external fun nativeGetSampleRate(handle: Long): Int
    private external fun nativeGetFrameRate(handle: Long): Double
    private external fun nativeGetNetworkState(handle: Long): Int
    private external fun nativeGetNetworkDiagnostics(handle: Long): LongArray
    private external fun nativeStartHost(handle: Long, port: Int)
    private external fun nativeJoinHost(handle: Long, host: String, port: Int)
    private external fun nativeStopNetwork(handle: Long)
    private external fun nativeUnloadCore(handle: Long)
}
