/*
 * Saves each game's latest CoverFlowResult as JSON in the "cover-flow" preferences and mirrors its
 * state into a process-wide cache and listener list. Both live in the companion object, keyed by
 * the app's files-directory path, so every instance built for the same app shares them. put
 * commits synchronously, updates the cache and then notifies listeners. get re-reads preferences,
 * filters the result through ReleasePrivacyPolicy.visibleCoverState and refreshes the cache.
 */
package com.melravia.app

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

internal class CoverFlowStore(context: Context) {
    private data class CachedVisual(val state: CoverFlowState?)

    private companion object {
        private val visualStates = ConcurrentHashMap<String, CachedVisual>()
        private val visualListeners = ConcurrentHashMap<
            String, CopyOnWriteArrayList<(String, CoverFlowResult) -> Unit>
        >()
    }
    private val app = context.applicationContext
    private val prefs = LibraryStatePreferences(app, "cover-flow")
    private val visualNamespace = app.filesDir.absolutePath
    /**
     * The NUL separator keeps the namespace path and the game id from running together in the key.
     */
    private fun visualKey(id: String) = "$visualNamespace\u0000$id"

    fun get(id: String): CoverFlowResult? {
        // An unreadable stored state counts as no state.
        val result = runCatching {
            val raw = prefs.getString("game.$id", null) ?: return@runCatching null
            val json = JSONObject(raw)
            CoverFlowResult(
                CoverFlowState.valueOf(json.getString("state")),
                json.optString("message"), json.optLong("retryAt")
            )
        }.getOrNull()?.let(ReleasePrivacyPolicy::visibleCoverState)
        // A missing result is cached as CachedVisual(null), so visualState can tell a known empty
        // state from an id it has never loaded.
        visualStates[visualKey(id)] = CachedVisual(result?.state)
        return result
    }

    fun visualState(id: String): CoverFlowState? {
        val cached = visualStates[visualKey(id)]
        // Preferences are read only when the id has no cache entry at all; a cached null state is
        // returned without reading them.
        return if (cached != null) cached.state else get(id)?.state
    }

    /**
     * Returns an unsubscribe function that removes this listener. CopyOnWriteArrayList lets put
     * iterate over the listeners while others subscribe or unsubscribe.
     */
    fun observe(listener: (String, CoverFlowResult) -> Unit): () -> Unit {
        val listeners = visualListeners.getOrPut(visualNamespace) { CopyOnWriteArrayList() }
        listeners += listener
        return { listeners -= listener }
    }

    fun put(id: String, result: CoverFlowResult) {
        val committed = prefs.edit().putString("game.$id", JSONObject()
            .put("state", result.state.name).put("message", result.message)
            .put("retryAt", result.retryAt).toString()).commit()
        // commit is synchronous; a false return throws IllegalStateException here, before the
        // cache or listeners see the new state.
        check(committed) { "封面状态保存失败" }
        visualStates[visualKey(id)] = CachedVisual(result.state)
        // Each listener runs inside runCatching, so one throwing listener neither stops the others
        // nor fails put.
        visualListeners[visualNamespace]?.forEach { runCatching { it(id, result) } }
    }

    fun enqueue(ids: Collection<String>, latest: Boolean = true) =
        LibraryStatePreferences.transaction(app) {
            // Duplicate ids are dropped, and each remaining id gets the local cover state inside
            // one preferences transaction.
            ids.distinct().forEach { put(it, ReleasePrivacyPolicy.localCoverState()) }
        }

    /**
     * Returns a copy of the stored set, or an empty set when none is stored.
     */
    fun latest(): Set<String> = prefs.getStringSet("latest", emptySet())!!.toSet()
    fun takeAnnouncement(): Boolean =
        LibraryStatePreferences.transaction(app) { false }
    fun pending(now: Long = System.currentTimeMillis()): Set<String> = emptySet()
}
