/*
 * Keeps per-namespace string, boolean and string-set settings in one DurableStateStore file,
 * storing each key as "namespace/key" so several namespaces can share it. Reads filter a snapshot
 * by that prefix. Writes are buffered in an Editor and applied together in one store transaction
 * on commit. Booleans are stored as text and string sets as sorted JSON arrays, which is also how
 * legacy shared-preferences entries are converted when the store builds its initial state.
 */
package com.melravia.app

import android.content.Context
import org.json.JSONArray
import java.io.File

class LibraryStatePreferences(context: Context, private val namespace: String) {
    private val app = context.applicationContext
    /**
     * For namespace "cover-flow" and key "size", the stored key is "cover-flow/size".
     */
    private val prefix = "$namespace/"

    /**
     * A new store object is built for each call, always pointing at the same file.
     */
    private fun store() = engine(app)

    fun getAll(): Map<String, String> = store().snapshot().filterKeys { it.startsWith(prefix) }.mapKeys { (key, _) -> key.removePrefix(prefix) }
    fun getString(key: String, fallback: String?): String? = store().snapshot()[prefix + key] ?: fallback
    /**
     * toBooleanStrict throws on any text other than exactly "true" or "false", so a malformed
     * value fails instead of returning the fallback.
     */
    fun getBoolean(key: String, fallback: Boolean): Boolean = getString(key, null)?.toBooleanStrict() ?: fallback
    fun getStringSet(key: String, fallback: Set<String>?): Set<String>? = getString(key, null)?.let { encoded -> JSONArray(encoded).let { array -> List(array.length()) { array.getString(it) }.toSet() } } ?: fallback
    fun edit(): Editor = Editor()
    inner class Editor {
        // A null value marks the key for removal, and a later put to the same key replaces an
        // earlier one.
        private val changes = mutableMapOf<String, String?>()
        fun putString(key: String, value: String?) = apply { changes[prefix + key] = value }
        fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
        fun putStringSet(key: String, value: Set<String>?) = putString(key, value?.sorted()?.let { JSONArray(it).toString() })
        fun remove(key: String) = putString(key, null)
        // The result is true whenever the transaction returns, and a failure surfaces as an
        // exception rather than false.
        fun commit(): Boolean = store().transaction { values -> changes.forEach { (key, value) -> if (value == null) values.remove(key) else values.put(key, value) } }.let { true }
        // Runs synchronously, exactly like commit.
        fun apply() { commit() }
    }

    companion object {
        // The initial state is built from the legacy shared preferences files, keyed as "file/key".
        private fun engine(context: Context) = DurableStateStore(File(context.filesDir, "library-state/state.bin")) {
            mutableMapOf<String, String>().apply {
                listOf("library", "rom-scan-index", "cover-flow", "import-operations").forEach { namespace ->
                    context.getSharedPreferences(namespace, Context.MODE_PRIVATE).all
                        .forEach { (key, value) ->
                            val converted = when (value) {
                                is String -> value
                                is Boolean -> value.toString()
                                is Set<*> -> {
                                    // Any non-string element fails the require, so the whole
                                    // migration stops.
                                    value.map { item -> require(item is String); item }.sorted()
                                        .let { JSONArray(it).toString() }
                                }
                                else -> error("无法迁移 $namespace/$key，原数据保留")
                            }
                            // These keys use the same "namespace/key" form as the prefix, so an
                            // instance created for "library" sees its migrated values.
                            this["$namespace/$key"] = converted
                        }
                }
            }
        }

        /**
         * The store's value map is not passed on to the block, which only gets the grouping that
         * the store's transaction provides.
         */
        fun <T> transaction(context: Context, block: () -> T): T = engine(context.applicationContext).transaction { block() }
    }

}
