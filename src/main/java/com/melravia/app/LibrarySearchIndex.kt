/*
 * Keeps a search snapshot of library sources and rebuilds it in stages. replace installs a plain
 * snapshot on the caller's thread, then the worker loads pinyin once and builds a fuzzy snapshot
 * and a full snapshot with official aliases. Each of these is published through dispatch. A
 * generation token captured per replace makes results from superseded or closed builds be dropped.
 */
package com.melravia.app

import java.util.concurrent.Executor

/**
 * Publishes a pinyin-based snapshot as soon as it is built, then one with the
 * official aliases. Repeating an unchanged replacement does not reset the build state.
 */
class LibrarySearchIndex(
    private val worker: Executor,
    private val dispatch: ((() -> Unit) -> Unit),
    private val loadPinyin: () -> LibraryPinyinIndex,
    private val changed: () -> Unit,
    private val failure: (Throwable) -> Unit = {},
) {
    private var snapshot = LibrarySearchSnapshot.build(emptyList())
    private var sources: List<LibrarySearchSource>? = null
    private var pinyin: LibraryPinyinIndex? = null
    @Volatile private var generation = 0
    @Volatile private var closed = false
    var preparing = false
        private set

    fun search(query: String): List<String> = snapshot.search(query)

    fun replace(
        next: List<LibrarySearchSource>,
        official: () -> Map<String, List<String>>,
    ) {
        // List equality means repeating the same sources keeps the running build instead of
        // restarting it.
        if (closed || sources == next) return
        // toList copies aliases and revision, so later changes to the caller's lists cannot alter
        // the records being built.
        val records = next.map {
            it.copy(
                aliases = it.aliases.toList(),
                revision = it.revision.toList(),
            )
        }
        sources = records
        generation++
        val token = generation
        snapshot = LibrarySearchSnapshot.build(records)
        preparing = records.isNotEmpty()
        if (!preparing) return
        worker.execute {
            try {
                // Checking before loadPinyin skips costly work for a replace that is already
                // stale.
                if (closed || token != generation) return@execute
                // The loaded index is kept in the field. If loadPinyin throws, the field stays
                // null and the next replace tries again.
                val index = pinyin ?: loadPinyin().also { pinyin = it }
                val fuzzy = LibrarySearchSnapshot.build(records, index)
                dispatch {
                    if (closed || token != generation) return@dispatch
                    snapshot = fuzzy
                    changed()
                }
                // This check avoids calling official() when a newer replace or close happened
                // during the fuzzy build.
                if (closed || token != generation) return@execute
                val full = LibrarySearchSnapshot.build(
                    sources = records,
                    pinyin = index,
                    official = official(),
                )
                dispatch {
                    if (closed || token != generation) return@dispatch
                    snapshot = full
                    preparing = false
                    changed()
                }
            } catch (error: Exception) {
                dispatch {
                    if (closed || token != generation) return@dispatch
                    preparing = false
                    failure(error)
                    changed()
                }
            }
        }
    }

    fun close() {
        closed = true
        // Raising generation makes any in-flight build discard its results.
        generation++
        preparing = false
    }
}
