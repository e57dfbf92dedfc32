/*
 * Builds a search overlay that lists game indices under a query field, with a clear button, an
 * empty-state message and a layout that follows the on-screen keyboard. Each edit calls
 * queryChanged and then refresh, unless queryChanged already moved the update version. refresh
 * runs through SearchResultUpdates into publishResults, which pulls results(), rebinds the adapter
 * and picks the empty text. Keyboard changes from SearchImeViewport restyle rows and spacing, then
 * refresh. dismiss sets disposed first so late callbacks publish nothing, then tears down the
 * helpers and the layer.
 */
package com.melravia.app.ui

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import com.melravia.app.R
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText

class LibrarySearchPanel(
    activity: Activity,
    dark: Boolean,
    private val language: UiLanguage,
    initial: String,
    private val results: () -> List<Int>,
    private val title: (Int) -> String,
    private val cover: (Int) -> Bitmap?,
    private val queryChanged: (String) -> Unit,
    private val selected: (Int) -> Unit,
    private val closed: () -> Unit,
) {
    val controls = PocketUiControls(activity, UiPalette.forGlass(dark))
    val layer = PocketTaskLayer(
        activity,
        controls,
        TaskLayerKind.TASK,
        null,
        true,
        onBack = ::back,
        onDismiss = closed,
    ).apply { keepGeometryWithIme = true }
    /**
     * Read only for a non-blank query; returning true makes the empty state say loading rather
     * than not found.
     */
    var preparing: () -> Boolean = { false }

    val editor = controls.field(
        UiResourceText.get(R.string.ui_name_pinyin_or_english_title, language),
        initial,
    ).apply { tag = "search.query" }
    val list = ListView(activity).apply {
        tag = "search.results"
        divider = null
        dividerHeight = controls.dp(8)
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    private var indices = emptyList<Int>()
    private var disposed = false
    private var keyboard: SearchKeyboardSpec? = null
    /**
     * Compared with the current text in publishResults so the list jumps back to the top only when
     * the query changed.
     */
    private var lastQuery = initial
    private val updates = SearchResultUpdates(list, ::publishResults)
    private val empty = SearchEmptyState(controls, language) { editor.setText("") }.apply {
        message.tag = "search.empty"
    }
    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int { return indices.size }
        override fun getItem(position: Int): Int? { return indices.getOrNull(position) }
        // The game index doubles as the row id; positions past the end yield Long.MIN_VALUE.
        override fun getItemId(position: Int): Long { return getItem(position)?.toLong() ?: Long.MIN_VALUE }
        override fun getView(position: Int, convert: View?, parent: ViewGroup): View {
            return updates.bind {
                val row = (convert as? SearchResultRow) ?: SearchResultRow(controls, language)
                row.bind(getItem(position), getItem(position)?.let(title).orEmpty(), "", getItem(position)?.let(cover), keyboard)
                row.tag = getItem(position)?.let { "search.result.$it" }
                row
            }
        }
    }
    private val clear = controls.iconButton(
        R.drawable.icon_x_outline,
        UiResourceText.get(R.string.ui_clear_search, language),
    ) { editor.setText("") }.apply { tag = "search.clear" }
    private val area = FrameLayout(activity)
    private val presentation = SearchPresentation(controls, language, editor, clear, area, ::hideKeyboard)
    private lateinit var input: SearchInputBehavior
    private lateinit var viewport: SearchImeViewport

    init {
        area.addView(list, FrameLayout.LayoutParams(-1, -1))
        area.addView(empty.root, FrameLayout.LayoutParams(-1, -1))
        list.emptyView = empty.root
        list.adapter = adapter
        list.setOnItemClickListener { _, view, position, _ ->
            val index = (view as? SearchResultRow)?.boundKey as? Int
            // The row's bound key must still match the index at that position, so a click on a row
            // bound before the list changed is ignored.
            if (!disposed && index != null && this.indices.getOrNull(position) == index) {
                hideKeyboard()
                selected(index)
            }
        }
        input = SearchInputBehavior(editor, controls) { query ->
            val revision = updates.version
            queryChanged(query)
            if (updates.version == revision) refresh()
        }
        layer.close.contentDescription = UiResourceText.get(R.string.ui_close_search, language)
        val title = UiResourceText.get(R.string.ui_search_games, language)
        val panel = presentation.getRoot()
        layer.setContent(title, panel)
        // The header is hidden and the viewport's top margin zeroed; the close button is placed
        // inside the presentation instead.
        layer.header.visibility = View.GONE
        val viewport = layer.viewport.layoutParams as LinearLayout.LayoutParams
        viewport.topMargin = 0
        presentation.addClose(layer.close)
        this.viewport = SearchImeViewport(activity, presentation.getRoot(), layer) {
            keyboard = it
            this.presentation.keyboard(it)
            empty.keyboard(it)
            // Rows are spaced 8dp apart without a keyboard and 4dp while one is shown.
            list.dividerHeight = controls.dp(if (it == null) 8 else 4)
            refresh()
        }
        refresh()
    }

    fun refresh() { updates.refresh() }
    private fun publishResults() {
        if (disposed) return
        val query = editor.text.toString()
        val rows = results().toList()
        // results() runs outside code, so disposal is checked again before any view is touched.
        if (disposed) return
        val samePage = lastQuery == query
        lastQuery = query
        indices = rows
        adapter.notifyDataSetChanged()
        if (!samePage) list.setSelection(0)
        // INVISIBLE rather than GONE keeps the field's layout steady when the query empties.
        clear.visibility = if (query.isEmpty()) View.INVISIBLE else View.VISIBLE
        // Example: a blank query gives no-games-yet; "abc" with preparing() true gives loading;
        // "abc" otherwise gives not-found.
        empty.update(
            when {
                query.isNotBlank() && preparing() -> R.string.ui_loading
                query.isBlank() -> R.string.ui_no_games_yet
                else -> R.string.ui_no_games_found
            },
            query.isNotEmpty(),
        )
    }
    private fun hideKeyboard() { input.hideKeyboard() }
    /**
     * When the input behavior does not consume back, the panel closes.
     */
    private fun back() { if (!input.back()) closed() }

    fun show(anchor: View) { layer.show(anchor) }
    fun dismiss() {
        // Flag set first so callbacks arriving during teardown return early.
        disposed = true
        updates.dispose()
        input.dispose()
        viewport.dispose()
        layer.dismiss(true)
    }

}
