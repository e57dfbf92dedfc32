/*
 * Reads an animation JSON file from assets on a background thread and parses its path bank into
 * Path objects. It then hands the result to every callback queued while the load ran. The object's
 * lock guards ready, loading and waiting. The first request starts the thread, and requests made
 * before it finishes only queue. After a successful load, callers get the cached Data through a
 * main-thread post.
 */
package com.melravia.app

import android.content.Context
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

/**
 * Loads the path bank and the animation clips off the main thread. Callers
 * that ask while loading is under way are answered together on the main
 * thread, with null if loading failed.
 */
object MimiBodyAssets {

    class Data(val source: JSONObject, val paths: List<Path>) {
        /**
         * Keys each clip by its id; with a duplicate id, associate keeps the later clip.
         */
        val clips: Map<String, JSONObject> = source.getJSONArray("actions").let { clips ->
            (0 until clips.length()).associate { index ->
                val clip = clips.getJSONObject(index)
                clip.getString("id") to clip
            }
        }
        // The head mask is the union of the bank paths named by its entries.
        val occlusion: MimiHeadOcclusion = Path().also { mask ->
            val source = source.getJSONObject("head").getJSONArray("mask")
            for (index in 0 until source.length()) {
                // Each mask entry is an array whose first int indexes the bank; a bad index throws
                // inside runCatching and fails the whole load.
                mask.addPath(paths[source.getJSONArray(index).getInt(0)])
            }
        }.let(::MimiHeadOcclusion)
    }

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var ready: Data? = null
    private var loading = false
    private val waiting = ArrayList<(Data?) -> Unit>()

    @Volatile
    var loadDurationMs: Long = 0L
        private set

    @Volatile
    var loadedOnMain: Boolean = false
        private set

    fun request(context: Context, done: (Data?) -> Unit) {
        val appContext = context.applicationContext
        synchronized(this) {
            ready?.let {
                main.post { done(it) }
                return
            }
            waiting.add(done)
            // A load is already running, and its single post will answer this callback.
            if (loading) return
            loading = true
        }
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            val started = SystemClock.uptimeMillis()
            loadedOnMain = Looper.myLooper() == Looper.getMainLooper()
            val data = runCatching {
                val source = appContext.assets.open("mimi-about/actions.json")
                    .bufferedReader().use { JSONObject(it.readText()) }
                val bank = source.getJSONArray("bank")
                val paths = List(bank.length()) { i -> SvgPathReader.parse(bank.getString(i)) }
                Data(source, paths)
            }.onFailure { Log.w(MimiBodyAssets::class.java.simpleName, it) }.getOrNull()
            loadDurationMs = SystemClock.uptimeMillis() - started
            val callbacks = synchronized(this) {
                // On failure ready stays null, so the next request starts a fresh load.
                ready = data
                loading = false
                // Callbacks are copied under the lock but run outside it, on the main thread.
                waiting.toList().also { waiting.clear() }
            }
            main.post { callbacks.forEach { it(data) } }
        }, MimiBodyAssets::class.java.simpleName).apply {
            isDaemon = true
            start()
        }
    }
}
