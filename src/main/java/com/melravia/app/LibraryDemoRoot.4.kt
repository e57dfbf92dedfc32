package com.melravia.app

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melravia.app.ui.FeedbackTone
import com.melravia.app.ui.LibraryLinkedDetailPanel
import com.melravia.app.ui.LibrarySearchPanel
import com.melravia.app.ui.PocketFeedbackView
import kotlin.Pair
import kotlin.collections.chunked
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

private class LibraryDemoRoot(
    private val host: Activity,
    private val managedBack: ManagedBackButton,
    private val pickArt: () -> Unit,
    private val callbacks: LibraryDemoCallbacks,
    private val noteProbe: (String) -> Unit
) : FrameLayout(host) {
    private val appSettingsStore = AppSettingsStore(host)
    private var appLanguage = appSettingsStore.load().language
    private val gameLibrary = GameLibrary(host)
    private var cartridges = emptyList<DemoCartridgeProfile>()
    private var overlayLayerVisible = false
    private var detailPreviewVisible = false
    private var launchDispatching = false
    private var launchTransitionRunning = false
    private var backgroundMotionEnabled = false
    private var launchHostForeground = false
    private var awaitingEmulatorReturn = false
    private var launchFailureDialog: Dialog? = null
    private lateinit var cartridgeLoading: TextView
    private lateinit var cartridgeFeedback: CartridgeLoadingFeedback
    private lateinit var overlay: LibraryOverlayView
    private lateinit var searchEditor: EditText
    private lateinit var searchResultsScroll: ScrollView
    private lateinit var searchResultsContainer: LinearLayout
    private lateinit var searchCloseTarget: View
    private lateinit var searchEmptyClearTarget: View
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private var nativeSearchPanel: LibrarySearchPanel? = null
    private var searchLayoutScale = 0f
    private var searchResultViewSignature = emptyList<Pair<Int, String>>()
    private val linkedDetailDelegate = lazy { LibraryLinkedDetailPanel(host, appLanguage, appSettingsStore.load().uiTheme, pickArt, managedBack) }

    private companion object

    /**
     * Shows nothing while the host is in the background or detached, and only clears the selected
     * game's detail status then. With the detail preview open, success for a game other than the
     * selected one is dropped.
     */
    fun operationFeedback(message: String, kind: FeedbackKind, gameId: String?, key: String) {
        if (launchHostForeground && isAttachedToWindow) {
            val text = message.localizeUiText(appLanguage)
            // Errors and warnings stay in that game's detail panel, keyed by key, so a later call
            // with the same key can replace or clear them.
            if (gameId != null && detailPreviewVisible) {
                // Non-success results stay attached to the detail panel of their game.
                if (kind != FeedbackKind.SUCCESS) {
                    linkedDetail.status(gameId, text, kind == FeedbackKind.ERROR, key)
                    return
                }
                if (gameId == selectedGameId()) {
                    linkedDetail.clearStatus(key)
                    PocketFeedbackView.show(context, text, FeedbackTone.SUCCESS)
                    return
                }
            } else if (canShowFeedback()) {
                AppFeedback.session.toast(kind, text)
                return
            }
        } else if (gameId == selectedGameId()) {
            linkedDetail.clearStatus(key)
        }
    }

    private fun hideKeyboard(target: View) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(target.windowToken, 0)
    }

    private fun setSearchEditorVisible(visible: Boolean) {
        if (!visible) {
            nativeSearchPanel?.dismiss()
            nativeSearchPanel = null
            return
        }
        // Showing the panel twice is a no-op. The existing panel keeps its query and state.
        if (nativeSearchPanel != null) return
        val uiTheme = appSettingsStore.load().uiTheme
        val dark = uiTheme == UiTheme.DARK ||
            (uiTheme == UiTheme.SYSTEM && resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
        val panel = LibrarySearchPanel(
            context = context as Activity,
            dark = dark,
            language = appLanguage,
            initialQuery = overlay.currentQuery(),
            results = {
                overlay.currentSearchResults()
            },
            name = { overlay.detailTitle(it) },
            cover = { overlay.searchCover(it) },
            query = { overlay.setQuery(it) },
            open = { overlay.selectSearchResult(it) },
            close = { overlay.closeTransientLayer() }
        )
        // Set before the first refresh so the first render already reflects the preparing state.
        panel.setPreparing(overlay::isSearchPreparing)
        panel.refresh()
        panel.show(this)
        nativeSearchPanel = panel
    }

    private fun setLegacySearchEditorVisible(visible: Boolean) {
        searchEditor.visibility = if (visible) View.VISIBLE else View.GONE
        searchCloseTarget.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            syncSearchEditor(overlay.currentQuery())
            updateSearchInteractionViews(true)
            // The layout request is posted so it runs after the visibility changes have been
            // applied.
            post { requestLayout() }
            return
        }
        hideSearchKeyboard()
        searchEditor.clearFocus()
        searchResultsScroll.visibility = View.GONE
        searchEmptyClearTarget.visibility = View.GONE
        // The scroll and overlay offset are reset so the next search opens at the top.
        searchResultsScroll.scrollTo(0, 0)
        overlay.setSearchScrollOffset(0f)
    }

    private fun searchFocusDrawable(radius: Float, close: Boolean = false): android.graphics.drawable.Drawable {
        fun drawable(fill: Int, stroke: Int = 0) = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            // The close target uses a fixed 16dp radius. Others scale with the layout, and the
            // 0.01 floor keeps the radius positive before the scale is set: at scale 0, radius 14
            // gives 0.14.
            cornerRadius = if (close) 16f * resources.displayMetrics.density else searchLayoutScale.coerceAtLeast(0.01f) * radius
            setColor(fill)
            if (stroke > 0) setStroke(stroke, Color.rgb(73, 117, 175))
        }
        // State sets are matched in order, so pressed comes before focused, and the empty set must
        // stay last as the fallback.
        return android.graphics.drawable.StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), drawable(Color.argb(24, 73, 117, 175)))
            addState(intArrayOf(android.R.attr.state_focused), drawable(Color.TRANSPARENT, 3))
            addState(intArrayOf(), drawable(Color.TRANSPARENT))
        }
    }

    private fun updateSearchInteractionViews(force: Boolean = false) {
        if (searchEditor.visibility != View.VISIBLE) return
        val results = overlay.currentSearchResults()
        val signature = results.map { it to overlay.detailTitle(it) }
        val hasResults = results.isNotEmpty()
        searchResultsScroll.visibility = if (hasResults) View.VISIBLE else View.GONE
        searchEmptyClearTarget.visibility = if (hasResults) View.GONE else View.VISIBLE
        if (!hasResults) {
            searchResultsScroll.scrollTo(0, 0)
            overlay.setSearchScrollOffset(0f)
        }
        // The signature pairs each index with its title, so a rename with the same indices still
        // rebuilds. force skips the check when the editor has just been shown.
        if (!force && signature == searchResultViewSignature) return
        searchResultViewSignature = signature
        rebuildSearchResultTargets(results)
    }

    private fun rebuildSearchResultTargets(results: List<Int>) {
        searchResultsContainer.removeAllViews()
        // All sizes scale together. At scale 1.5 a row is 81px high with a 12px gap and 24px
        // between the pair.
        val targetHeight = (54f * searchLayoutScale).roundToInt()
        val gap = (8f * searchLayoutScale).roundToInt()
        val pairGap = (16f * searchLayoutScale).roundToInt()
        // Results are laid out two per row. For 5 results there are 3 rows, and the last holds one
        // target plus a spacer.
        results.chunked(2).forEach { rowGames ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                clipChildren = false
            }
            rowGames.forEachIndexed { index, gameIndex ->
                row.addView(View(context).apply {
                    isClickable = true
                    isFocusable = true
                    contentDescription = UiStrings.get(context, R.string.ui_open_game_details_value, overlay.detailTitle(gameIndex))
                    background = searchFocusDrawable(14f)
                    UiFeedback.configure(this)
                    setOnClickListener {
                        UiFeedback.perform(it) { overlay.selectSearchResult(gameIndex) }
                    }
                }, LinearLayout.LayoutParams(0, targetHeight, 1f).apply {
                    if (index == 0) marginEnd = pairGap
                })
            }
            // The empty spacer keeps a lone target at half width instead of stretching across the
            // row.
            if (rowGames.size == 1) {
                row.addView(View(context), LinearLayout.LayoutParams(0, targetHeight, 1f).apply {
                    marginStart = pairGap
                })
            }
            searchResultsContainer.addView(row, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, targetHeight).apply {
                bottomMargin = gap
            })
        }
    }

    /**
     * True only during a programmatic setText, so anything reading it can tell that change apart
     * from typing.
     */
    private var syncingSearchEditor = false
    private fun syncSearchEditor(query: String) {
        // Skipping an unchanged query leaves the cursor where the user put it. A replaced query
        // puts the cursor at the end.
        if (searchEditor.text.toString() == query) return
        syncingSearchEditor = true
        searchEditor.setText(query)
        searchEditor.setSelection(searchEditor.text.length)
        syncingSearchEditor = false
    }

    private fun hideSearchKeyboard() {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(searchEditor.windowToken, 0)
    }

    /** Hides the soft keyboard and clears focus while the search editor stays visible. */
    fun hideSearchKeyboardIfFocused(): Boolean {
        // Returns false, changing nothing, when the editor is hidden or unfocused.
        if (searchEditor.visibility != View.VISIBLE || !searchEditor.hasFocus()) return false
        hideSearchKeyboard()
        searchEditor.clearFocus()
        return true
    }

    fun closeTransientLayer(): Boolean {
        return overlay.closeTransientLayer()
    }

    fun dismissForImport() {
        overlay.dismissForImport()
    }

    fun canShowFeedback(): Boolean {
        return !overlayLayerVisible && !launchTransitionRunning && !awaitingEmulatorReturn && !launchDispatching
    }

    /**
     * Also held back while a launch failure dialog is open.
     */
    fun canShowSaveFailureNotice(): Boolean = canShowFeedback() && launchFailureDialog == null

    fun openSettingsHome() {
        overlay.openSettingsHome()
    }

    fun canRefreshCovers(): Boolean {
        // Covers may refresh with no overlay layer open, or when only the detail preview is open,
        // and never during a launch.
        return (!overlayLayerVisible || detailPreviewVisible) &&
            !launchTransitionRunning && !awaitingEmulatorReturn && !launchDispatching && overlay.canRefreshCovers()
    }

    fun refreshSettings() {
        val settings = appSettingsStore.load()
        // Must be read before appLanguage is overwritten.
        val languageChanged = appLanguage != settings.language
        appLanguage = settings.language
        if (languageChanged) {
            val itemsById = gameLibrary.all().associateBy { it.id }
            // Profiles are rebuilt from the library for the new language. A profile whose game is
            // no longer in the library is kept as it was.
            cartridges = cartridges.map { profile -> itemsById[profile.gameId]?.realCartridgeProfile() ?: profile }
            overlay.refreshCoverVisuals(cartridges)
        }
        activeDemoUiPalette = when (settings.uiTheme) {
            UiTheme.SYSTEM -> if (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES) DARK_DEMO_UI_PALETTE else LIGHT_DEMO_UI_PALETTE
            UiTheme.LIGHT -> LIGHT_DEMO_UI_PALETTE
            UiTheme.DARK -> DARK_DEMO_UI_PALETTE
        }
        singleEngineLayer?.refreshTheme()
        (context as? Activity)?.window?.apply {
            statusBarColor = LIGHT_THEME_BACKGROUND
            navigationBarColor = LIGHT_THEME_BACKGROUND
        }
        contentDescription = if (cartridges.isEmpty()) UiStrings.get(context, R.string.ui_library_empty_add_your_first_game).localizeUiText(appLanguage) else UiStrings.get(context, R.string.ui_value_game_library, AppBranding.displayName(context))
        cartridgeLoading.text = UiStrings.get(context, R.string.ui_preparing_cartridges)
        cartridgeLoading.setTextColor(GameTransitionPalette.from(context).text)
        searchCloseTarget.contentDescription = UiStrings.get(context, R.string.ui_close_search).localizeUiText(appLanguage)
        searchCloseTarget.background = searchFocusDrawable(16f, close = true)
        searchEmptyClearTarget.contentDescription = UiStrings.get(context, R.string.ui_clear_search).localizeUiText(appLanguage)
        searchEmptyClearTarget.background = searchFocusDrawable(16f)
        searchEditor.hint = UiStrings.get(context, R.string.ui_name_pinyin_or_english_title).localizeUiText(appLanguage)
        searchEditor.contentDescription = UiStrings.get(context, R.string.ui_search_games).localizeUiText(appLanguage)
        searchEditor.setTextColor(LIGHT_THEME_TEXT)
        searchEditor.setHintTextColor(LIGHT_THEME_HINT)
        // The isInitialized check avoids creating the detail panel just to refresh it.
        if (linkedDetailDelegate.isInitialized()) linkedDetail.refreshSettings(appLanguage, settings.uiTheme)
        overlay.refreshSettings()
        // Runs after the overlay has taken the new settings.
        if (languageChanged) refreshLinkedDetail()
        cartridgeFeedback.refreshTheme()
        invalidate()
    }

    fun setBackgroundMotionEnabled(enabled: Boolean) {
        // The system animator setting can veto motion even when the caller enables it.
        backgroundMotionEnabled = enabled && ValueAnimator.areAnimatorsEnabled()
        overlay.setBackgroundMotionEnabled(backgroundMotionEnabled)
        syncBackgroundTiltSource()
        // With motion off, the covers return to a zero parallax offset instead of staying where
        // they were.
        if (!backgroundMotionEnabled) overlay.updateCartridgeParallax(0f, 0f)
    }

    fun refreshControllerStatus() = overlay.refreshControllerStatus()

}
