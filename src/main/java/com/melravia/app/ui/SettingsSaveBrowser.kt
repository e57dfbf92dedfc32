/*
 * Shows a searchable list of games, each with a one-line save summary, and passes the tapped game
 * to the open callback. A single background worker loads and sorts the games, works out each
 * summary and which games have saves, then posts the result to the UI thread, which rebuilds the
 * search index. Cover images are decoded on the same worker. Each query, filter or keyboard change
 * goes through filter, which asks SearchResultUpdates to call publishResults. That compares row
 * signatures to skip needless adapter refreshes and restores the scroll position. Scroll anchors
 * are stored both in state and in a companion map keyed by that state, so a later browser built
 * with the same state and filter resumes where this one stopped.
 */
package com.melravia.app.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import com.melravia.app.CoreSelectionStore
import com.melravia.app.GameEntry
import com.melravia.app.GameLibrary
import com.melravia.app.GameSearchData
import com.melravia.app.LibrarySearchIndex
import com.melravia.app.R
import com.melravia.app.SessionStorage
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText
import com.melravia.app.gameSearchAliases
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.Executors

internal class SettingsSaveBrowser(
    private val activity: Activity,
    private val controls: PocketUiControls,
    private val state: SettingsNavigation,
    private val language: UiLanguage,
    private val loadGames: () -> List<GameEntry> = { GameLibrary(activity).all() },
    private val managementSummaries: Map<String, Pair<String, Boolean>>? = null,
    private val searchLayer: PocketTaskLayer? = null,
    private val open: (GameEntry) -> Unit,
) {
    // Set on the UI thread by dispose and read inside worker tasks; it is volatile so a running
    // load or cover decode sees it and stops early.
    @Volatile
    private var disposed = false
    // loadFailed and loaded only choose the empty-state message. resetPending makes the next
    // publishResults jump to the top instead of restoring an anchor, and it blocks
    // primeAnchorFromSavedPosition.
    private var loadFailed = false
    private var loaded = false
    private var resetPending = false
    // Holds every loaded entry, sorted, while visible holds exactly what the adapter currently
    // shows.
    private var games: List<GameEntry> = emptyList()
    private var visible: List<GameEntry> = emptyList()
    // Filled only once, from the successful background load, and keyed by game id.
    private val summaries = mutableMapOf<String, String>()
    private val withSaves = mutableSetOf<String>()
    // Maps ids returned by the search index back to entries; publishResults drops any id that is
    // missing from this map.
    private var gamesById: Map<String, GameEntry> = emptyMap()
    // Each id gets a Long the first time it is asked for and keeps it afterwards, so the adapter's
    // stable ids survive reordering; numbering starts at 1.
    private val stableIds = mutableMapOf<String, Long>()
    private var nextStableId = 1L
    // The rows last handed to the adapter; when the next rows are equal, notifyDataSetChanged is
    // skipped. The keyboard is part of each row, so a keyboard change still rebinds.
    private var publishedRows: List<RowSignature> = emptyList()
    // A remembered anchor is reused only when its query, saves-only flag and management mode all
    // match the current ones.
    private var visibleAnchor: VisibleAnchor? = rememberedAnchors[state]?.takeIf(::matchesCurrentFilter)
    // One thread at background priority runs tasks in submission order, so the game load, cover
    // decodes and search index work all queue behind each other.
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND
            )
            task.run()
        }
    }
    // The index does its work on the worker, posts results back through runOnUiThread, and calls
    // filter when new results are ready.
    private val searchIndex = LibrarySearchIndex(
        worker,
        { action -> activity.runOnUiThread(action) },
        { GameSearchData.pinyin(activity) },
        { filter() },
        { error -> Log.w(javaClass.simpleName, error) }
    )
    private val query = controls.field(
        UiResourceText.get(R.string.ui_name_pinyin_or_english_title, language),
        state.saveQuery
    ).apply {
        tag = "settings.save.search"
        setPadding(controls.dp(16), 0, controls.dp(16), 0)
        background = null
    }
    private val list = ListView(activity).apply {
        tag = "settings.save.list"
        divider = null
        dividerHeight = controls.dp(8)
        // The vertical scroll bar is shown only when no management summaries are given.
        isVerticalScrollBarEnabled = managementSummaries == null
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        cacheColorHint = Color.TRANSPARENT
    }
    private val updates = SearchResultUpdates(list) { publishResults() }
    private val resultArea = FrameLayout(activity)
    // The empty state's action clears the query, which triggers the normal query-change path.
    private val empty = SearchEmptyState(controls, language) { query.setText("") }
    private val clearSearch = controls.iconButton(
        R.drawable.icon_x_outline,
        UiResourceText.get(R.string.ui_clear_search, language)
    ) { query.setText("") }.apply { tag = "settings.save.clear" }
    private var keyboard: SearchKeyboardSpec? = null
    private val presentation = SearchPresentation(controls, language, query, clearSearch, resultArea) {
        hideKeyboard()
    }
    val root = presentation.getRoot()
    private val adapter: BaseAdapter
    private lateinit var input: SearchInputBehavior
    private lateinit var viewport: SearchImeViewport

    // Forwards the back press to the input behavior, whose result tells the caller whether the
    // press was consumed.
    fun finishEditingOnBack(): Boolean = input.back()
    private fun matchesCurrentFilter(anchor: VisibleAnchor): Boolean =
        anchor.query == state.saveQuery &&
            anchor.savesOnly == state.savesOnly &&
            anchor.management == (managementSummaries != null)

    private fun stableId(id: String): Long =
        stableIds.getOrPut(id) { nextStableId++ }
    private fun saveAnchor(anchor: VisibleAnchor) {
        visibleAnchor = anchor
        rememberedAnchors[state] = anchor
    }
    // Reads the first visible row and its pixel offset from the list top and stores them. When the
    // list has no children, it returns the stored anchor, but only if that anchor matches the
    // current filter.
    private fun currentAnchor(): VisibleAnchor? {
        if (list.childCount > 0) {
            val position = list.firstVisiblePosition
            visible.getOrNull(position)?.let {
                return VisibleAnchor(
                    gameId = it.id,
                    position = position,
                    top = list.getChildAt(0).top,
                    query = state.saveQuery,
                    savesOnly = state.savesOnly,
                    management = managementSummaries != null
                ).also { saveAnchor(it) }
            }
        }
        return visibleAnchor
            ?.takeIf(::matchesCurrentFilter)
    }
    // Called from the scroll listener and from remember. Besides the anchor, it writes position
    // and top into state, so they remain available even without the companion map.
    private fun recordAnchor(position: Int) {
        if (disposed || list.childCount == 0) return
        val game = visible.getOrNull(position) ?: return
        val anchor = VisibleAnchor(
            gameId = game.id,
            position = position,
            top = list.getChildAt(0).top,
            query = state.saveQuery,
            savesOnly = state.savesOnly,
            management = managementSummaries != null
        )
        state.saveListPosition = position
        state.saveListTop = anchor.top
        saveAnchor(anchor)
    }
    // After loading, when no matching anchor exists, this rebuilds one from state's saved
    // position. It does so by looking up which game id sits at that position in the current search
    // results. It returns without acting if the position is past the end of those results.
    private fun primeAnchorFromSavedPosition() {
        if (resetPending) return
        if (visibleAnchor?.takeIf(::matchesCurrentFilter) != null) return
        val position = state.saveListPosition
        val gameId = searchIndex.search(state.saveQuery).getOrNull(position) ?: return
        saveAnchor(VisibleAnchor(
            gameId = gameId,
            position = position,
            top = state.saveListTop,
            query = state.saveQuery,
            savesOnly = state.savesOnly,
            management = managementSummaries != null
        ))
    }

    // Clears every stored position for this state. It then flags the next publish to scroll to the
    // top rather than restore an anchor.
    private fun resetPosition() {
        state.saveListPosition = 0
        state.saveListTop = 0
        visibleAnchor = null
        rememberedAnchors.remove(state)
        resetPending = true
        list.setSelection(0)
    }

    init {
        adapter = object : BaseAdapter() {
            override fun getCount(): Int = visible.size

            override fun getItem(position: Int): GameEntry? = visible.getOrNull(position)

            // A position with no entry gets Long.MIN_VALUE instead of a stable id.
            override fun getItemId(position: Int): Long =
                getItem(position)?.id?.let(::stableId) ?: Long.MIN_VALUE

            override fun hasStableIds(): Boolean = true

            override fun getView(position: Int, recycled: View?, parent: ViewGroup): View =
                updates.bind {
                    val game = getItem(position)
                    // A recycled view is reused only if it is already a SearchResultRow; otherwise
                    // a new row is built.
                    val row = (recycled as? SearchResultRow)
                        ?: SearchResultRow(controls, language)
                    row.bind(
                        game?.id,
                        game?.displayTitle(language) ?: "",
                        game?.let { summaries[it.id].orEmpty() }.orEmpty(),
                        null,
                        keyboard
                    )
                    // The tag records which game the row shows right now. The cover callback and
                    // the click listener both compare against it.
                    row.tag = game?.rowTag()
                    if (game != null) {
                        val image = row.image
                        game.customCoverPath?.let { path ->
                            if (!disposed && !worker.isShutdown) {
                                worker.execute {
                                    if (disposed) return@execute
                                    // Downsample so that neither side exceeds 256 px.
                                    val bitmap = runCatching {
                                        val options = BitmapFactory.Options().apply {
                                            inJustDecodeBounds = true
                                        }
                                        // The first pass sets inJustDecodeBounds, so it only fills
                                        // outWidth and outHeight without allocating pixels.
                                        BitmapFactory.decodeFile(path, options)
                                        // The sample size doubles until both sides fit. For
                                        // example, 1000x600 gives 500x300 at 2, then 250x150 at 4,
                                        // so the loop stops at 4.
                                        var size = 1
                                        while (options.outWidth / size > 256 ||
                                            options.outHeight / size > 256
                                        ) size *= 2
                                        BitmapFactory.Options().apply { inSampleSize = size }
                                            .let { options -> BitmapFactory.decodeFile(path, options) }
                                    }.getOrNull()
                                    activity.runOnUiThread {
                                        // Skip rows that were recycled for another game meanwhile.
                                        if (
                                            !disposed &&
                                            row.tag == game.rowTag() &&
                                            bitmap != null
                                        ) {
                                            image.setImageBitmap(bitmap)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    row
                }
        }
        root.tag = "settings.save.browser"

        // Toggling saves-only resets the position and rebuilds the index, because that filter is
        // applied when the index is built, not at search time.
        val savesOnly = controls.switch(
            "",
            state.savesOnly,
            { checked ->
                state.savesOnly = checked
                resetPosition()
                rebuildIndex()
                filter()
                true
            },
            {}
        ).apply {
            tag = "settings.save.only"
            contentDescription =
                UiResourceText.get(R.string.ui_has_saves, language)
            background = null
            setPadding(0, 0, 0, 0)
            switchPadding = 0
        }
        // The switch and its label are added only outside management mode; tapping the label
        // clicks the switch.
        if (managementSummaries == null)
            presentation.addAccessory(savesOnly, controls.dp(52))
        if (managementSummaries == null) {
            controls.text(
                UiResourceText.get(R.string.ui_has_saves, language)
            ).also {
                it.setOnClickListener { savesOnly.performClick() }
                presentation.addAccessory(it, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        resultArea.addView(
            list,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        resultArea.addView(
            empty.root,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        list.adapter = adapter
        list.setOnItemClickListener { _, row, position, _ ->
            val game = visible.getOrNull(position)
            // The click counts only if the row's tag still matches the game at that position. The
            // position is remembered before opening, so it can be restored on return.
            if (!disposed && game != null && row?.tag == game.rowTag()) {
                remember()
                hideKeyboard()
                open(game)
            }
        }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) = recordAnchor(firstVisibleItem)
        })
        // Every query change stores the text in state and sends the list back to the top.
        input = SearchInputBehavior(query, controls) { search ->
            state.saveQuery = search
            resetPosition()
            filter()
        }
        // When the keyboard shows, the row gap shrinks from 8 to 4 dp. filter is called so rows
        // rebind with the new keyboard spec.
        viewport = SearchImeViewport(activity, root, searchLayer) { activeKeyboard ->
            keyboard = activeKeyboard
            presentation.keyboard(activeKeyboard)
            empty.keyboard(activeKeyboard)
            list.dividerHeight = controls.dp(if (activeKeyboard == null) 8 else 4)
            filter()
        }
        // The first publish happens before loading ends, so the empty state shows the loading
        // message.
        filter()
        worker.execute {
            val result = runCatching {
                // Most recently played first; ties are broken by display title, then by id.
                val saved = loadGames().sortedWith(compareByDescending<GameEntry> {
                    it.lastPlayedAt
                }.thenBy { it.displayTitle(language) }.thenBy { it.id })
                val loadedSummaries = linkedMapOf<String, String>()
                val loadedWithSaves = mutableSetOf<String>()
                for (game in saved) {
                    // If disposed partway through, the loop abandons the load and posts nothing.
                    if (disposed) return@execute
                    // Characters other than letters, digits, dot, underscore and hyphen become
                    // underscores, so "a b" maps to "sessions/a_b"; a blank result uses "game".
                    val dir = File(
                        activity.filesDir,
                        "sessions/${game.id.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "game" }}"
                    )
                    // A management summary, when present, replaces all disk checks; the Boolean in
                    // the pair marks the game as having saves.
                    val managed = managementSummaries?.get(game.id)
                    val summary = when {
                        managed != null -> {
                            if (managed.second) loadedWithSaves.add(game.id)
                            managed.first
                        }
                        dir.exists() -> {
                            val session = SessionStorage(
                                activity,
                                game.id,
                                CoreSelectionStore(activity).resolvedCoreId(game)
                            )
                            // The first matching check sets the summary. Save RAM beats the auto
                            // state, which beats an occupied slot, which beats a backup.
                            when {
                                session.saveRamSize() > 0 -> {
                                    loadedWithSaves.add(game.id)
                                    UiResourceText.get(R.string.ui_save_ram, language)
                                }
                                session.hasAutoState() -> {
                                    loadedWithSaves.add(game.id)
                                    UiResourceText.get(R.string.ui_auto_save_bb4d93, language)
                                }
                                session.slotInfo().any { it.occupied } -> {
                                    loadedWithSaves.add(game.id)
                                    UiResourceText.get(R.string.ui_manual_save_6ce969, language)
                                }
                                session.backupInfo().isNotEmpty() -> {
                                    loadedWithSaves.add(game.id)
                                    UiResourceText.get(R.string.ui_backup_available, language)
                                }
                                else -> UiResourceText.get(R.string.ui_no_saves, language)
                            }
                        }
                        else -> UiResourceText.get(R.string.ui_no_saves, language)
                    }
                    loadedSummaries[game.id] = summary
                }
                Triple(saved, loadedSummaries, loadedWithSaves)
            }
            // The result is applied on the UI thread, so only that thread changes the browser's
            // fields.
            activity.runOnUiThread {
                if (disposed) return@runOnUiThread
                // The index is rebuilt before the anchor is primed and the list filtered, because
                // priming searches the index for the saved position.
                result.onSuccess { (saved, loadedSummaries, loadedWithSaves) ->
                    games = saved
                    gamesById = saved.associateBy { it.id }
                    summaries.putAll(loadedSummaries)
                    withSaves.addAll(loadedWithSaves)
                    loaded = true
                    rebuildIndex()
                    primeAnchorFromSavedPosition()
                    filter()
                }
                result.onFailure {
                    loadFailed = true
                    filter()
                }
            }
        }
    }

    private fun GameEntry.rowTag(): String = "settings.save.game.$id"

    // Management mode indexes every game. Otherwise, with saves-only on, only games in withSaves
    // are indexed.
    private fun rebuildIndex() {
        val locale = language
        val sources = games
            .filter { managementSummaries != null || !state.savesOnly || it.id in withSaves }
            .map { it to it.displayTitle(locale) }
        searchIndex.replace(sources.map { (game, title) ->
            GameSearchData.source(game, title, gameSearchAliases(game))
        }) { GameSearchData.official(activity, sources) }
    }

    private fun filter() {
        updates.refresh()
    }

    private fun publishResults() {
        if (disposed) return
        val resetting = resetPending
        val locale = language
        // The anchor is captured before visible is replaced, so it describes the rows the user was
        // looking at.
        val previouslyVisible = if (resetting) null else currentAnchor()
        val next = searchIndex.search(state.saveQuery).mapNotNull { gamesById[it] }
        val nextRows = next.map { game ->
            RowSignature(
                id = game.id,
                title = game.displayTitle(locale),
                summary = summaries[game.id].orEmpty(),
                coverPath = game.customCoverPath,
                keyboard = keyboard
            )
        }
        val sameContent = nextRows == publishedRows
        visible = next
        if (!sameContent) {
            publishedRows = nextRows
            adapter.notifyDataSetChanged()
        }
        clearSearch.visibility =
            if (state.saveQuery.isEmpty()) View.INVISIBLE else View.VISIBLE
        list.visibility = if (visible.isEmpty()) View.GONE else View.VISIBLE
        empty.root.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        // Messages are chosen in order: load failure, still loading, index still preparing for a
        // non-blank query, then no entries at all versus no match.
        val message = when {
            loadFailed -> R.string.ui_could_not_read_games_reopen_to_retry
            !loaded -> R.string.ui_loading
            state.saveQuery.isNotBlank() && searchIndex.preparing -> R.string.ui_loading
            else -> if (games.isEmpty()) {
                if (managementSummaries != null) R.string.ui_no_saves
                else R.string.ui_no_games_yet
            } else R.string.ui_no_games_found
        }
        empty.update(message, state.saveQuery.isNotEmpty())
        // A pending reset scrolls to the top and skips anchor restoration for this publish only.
        if (resetting) {
            resetPending = false
            list.setSelection(0)
            return
        }
        // The previous top game is looked up in the new results and keeps its pixel offset. If it
        // is gone, the old position is clamped with top 0. For example, position 12 with 5 results
        // becomes position 4.
        if (!sameContent && visible.isNotEmpty()) {
            val anchored = previouslyVisible?.let { value -> visible.indexOfFirst { it.id == value.gameId } } ?: -1
            val position = if (anchored >= 0) anchored else (previouslyVisible?.position ?: state.saveListPosition)
                .coerceIn(0, visible.lastIndex)
            val top = if (anchored >= 0) previouslyVisible!!.top else 0
            list.setSelectionFromTop(position, top)
            val restoredAnchor = VisibleAnchor(
                gameId = visible[position].id,
                position = position,
                top = top,
                query = state.saveQuery,
                savesOnly = state.savesOnly,
                management = managementSummaries != null
            )
            state.saveListPosition = position
            state.saveListTop = top
            saveAnchor(restoredAnchor)
        }
    }

    fun hideKeyboard() {
        input.hideKeyboard()
    }

    fun remember() {
        recordAnchor(list.firstVisiblePosition)
    }

    // The position is recorded while the list is still live, before disposed is set and the worker
    // and listeners are shut down.
    fun dispose() {
        remember()
        disposed = true
        updates.dispose()
        input.dispose()
        viewport.dispose()
        searchIndex.close()
        worker.shutdown()
    }

    // Records the first visible game, its position and offset, plus the filter it was taken under,
    // so it is never applied to a different filter.
    private data class VisibleAnchor(
        val gameId: String,
        val position: Int,
        val top: Int,
        val query: String,
        val savesOnly: Boolean,
        val management: Boolean,
    )

    // Holds everything a row displays; equality of these decides whether the adapter must refresh.
    private data class RowSignature(
        val id: String,
        val title: String,
        val summary: String,
        val coverPath: String?,
        val keyboard: SearchKeyboardSpec?,
    )

    companion object {
        /**
         * Weak keys let an entry disappear once its navigation state object is no longer
         * referenced elsewhere.
         */
        private val rememberedAnchors = WeakHashMap<SettingsNavigation, VisibleAnchor>()
    }
}
