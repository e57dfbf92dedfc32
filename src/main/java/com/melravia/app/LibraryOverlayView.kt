/*
 * Draws the library home over a 3D renderer and turns keys, controller sticks and touch into
 * selection changes and callback calls. Every frame is drawn in a fixed design space that onDraw
 * scales and centres. Touch points are mapped back into that space and tested against the Target
 * list, which each draw rebuilds. A layer field (none, detail, search, settings, settings detail,
 * onboarding) and a mode field (carousel or wall) decide what is drawn and which input acts, and
 * setLayer and setMode report each change through the callbacks. Per-game caches for decoded
 * covers, save lists and ROM presence fill lazily while drawing, and the refresh methods clear
 * them after library, save or language changes.
 */
package com.melravia.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.melravia.app.ui.CoverWallInteractionPolicy
import com.melravia.app.ui.LibraryHomePresentationPolicy
import com.melravia.app.ui.LibraryOnboardingPanel
import com.melravia.app.ui.LinkedDetailAction
import com.melravia.app.ui.LinkedDetailContent
import com.melravia.app.ui.LinkedDetailSave
import com.melravia.app.ui.SettingsDestination
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min

/**
 * The library home drawn over the cartridge renderer in the 1280×720 design space, scaled to fit
 * and centred: the carousel chrome or the cover wall, the selection, and the detail, search,
 * settings and onboarding layers. The 3D cartridges show through the carousel's middle; this view
 * draws titles, covers where the library has them, and the buttons that run the callbacks it was
 * given. Keys, controller sticks and touch move the selection.
 */
internal class LibraryOverlayView(
    context: Context,
    private val mimiGesture: MimiGesture,
    private val shellColorFor: (String) -> Int,
    cartridges: List<DemoCartridgeProfile>,
    initialSelectedIndex: Int,
    private val onSelectionChanged: (Int) -> Unit,
    private val onCarouselProgress: (Float, Float) -> Unit,
    private val onInputGateChanged: (Boolean) -> Unit,
    private val onOverlayModeChanged: (Mode) -> Unit,
    private val onLaunch: (Int, String, Boolean, Int) -> Unit,
    private val onCartridgeDetailChanged: (Boolean, Boolean, Int) -> Unit,
    private val onTitleEditCommitted: (Int, String) -> Unit,
    private val onShellColorPicked: (Int, Int?) -> Unit,
    private val onShellMaterialPicked: (Int, CartridgeShellMaterial) -> Unit,
    private val appearanceFor: (String) -> CartridgeAppearance,
    private val onDeleteRequested: (Int, String) -> Unit,
    private val onCartridgeOrderCommitted: (String, String) -> Unit,
    private val onCartridgeRemoveRequested: (String) -> Unit,
    private val onOpenImport: () -> Unit,
    private val onChooseRomFolder: () -> Unit,
    private val onChooseRomFile: () -> Unit,
    private val onReimportGameRequested: (String) -> Unit,
    private val onChooseCoverRequested: (Int) -> Unit,
    private val onDownloadCoverRequested: (Int) -> Unit,
    private val onImportSaveRequested: (Int) -> Unit,
    private val onExportSaveRequested: (Int) -> Unit,
    private val onRestoreSaveBackupRequested: (Int) -> Unit,
    private val coreRepository: CoreRepository,
    private val coreIdFor: (GameEntry) -> String,
    private val corePreparationStatus: () -> String,
    private val coreInstallProgress: () -> CoreInstallProgress,
    private val coreManagementBusy: () -> Boolean,
    private val onInstallOptionalCore: () -> Unit,
    private val onCancelCoreInstall: () -> Unit,
    private val onRollbackOptionalCore: () -> Unit,
    private val onRemoveOptionalCore: () -> Unit,
    private val onOpenControllerSettings: () -> Unit,
    onboardingActive: Boolean,
    private val initialOnboardingStep: Int,
    private val onOnboardingCompleted: (Boolean) -> Unit,
    private val onOpenRemoved: (Int) -> Unit,
    private val onSearchRequested: (Boolean) -> Unit,
    private val onSearchQueryChanged: (String) -> Unit,
) : View(context) {
    /** How the library itself is shown: the 3D carousel or the flat cover wall. */
    enum class Mode { CAROUSEL, WALL }

    // Only one layer is open at a time; NONE means the bare carousel or wall takes input. Changes
    // go through setLayer, so the detail callback hears each one.
    private enum class Layer { NONE, DETAIL, SEARCH, SETTINGS, SETTINGS_DETAIL, ONBOARDING }

    // A tappable area in design units and what a tap on it runs. onDraw rebuilds the list every
    // frame, so a target exists only while its control was drawn in the latest frame.
    private class Target(val rect: RectF, val action: () -> Unit)

    // Replaced whole by refreshCoverVisuals and replaceWallGames. Positions in this list are what
    // selectedIndex, search results and every index passed to a callback refer to.
    private var cartridges = cartridges
    // An empty library keeps 0 here, which is not a valid position, so lookups by it go through
    // getOrNull or an emptiness check.
    private var selectedIndex = if (cartridges.isEmpty()) 0 else initialSelectedIndex.coerceIn(0, cartridges.lastIndex)
    private var mode = Mode.CAROUSEL
    private var layer = Layer.NONE
    private var settingsDestination = SettingsDestination.THEME
    // Focused row on the settings home, from 0 to the last SettingsDestination index. Keys move
    // it, and openSettingsDetail sets it to the destination being opened.
    private var settingsFocus = 0
    // Read here and again in refreshSettings. A change clears the save labels and rebuilds the
    // search index, because both hold text in this language.
    private var language = AppSettingsStore(context).uiLanguage()
    // 0 means the detail panel is closed and 1 fully open. onDraw fades the home chrome by 1 minus
    // this value, and drawDetail fades its buttons in by it.
    private var linkedProgress = 0f
    private var launching = false
    // Last value sent to onInputGateChanged, kept so only changes are reported.
    private var gated = false
    private var backgroundMotion = true
    // Design-unit offset added to every wall card, held within ±12.
    private var parallaxX = 0f
    private var parallaxY = 0f
    private var query = ""
    // Library positions of the hits for query, best match first.
    private var searchResults = emptyList<Int>()
    private var searchScrollOffset = 0f
    // Decoded covers keyed by file path. clearCartridgeAccents empties it, and refreshCoverVisuals
    // keeps only paths some game still uses.
    private val covers = HashMap<String, Bitmap?>()
    // Save rows per game id. refreshSaveState and a language change clear them, and
    // replaceWallGames drops the rows of removed games.
    private val saveLists = HashMap<String, List<LinkedDetailSave>>()
    // Chosen save per game id. A game without an entry starts from save 0, the automatic save.
    private val selectedSaves = HashMap<String, Int>()
    // ROM presence per game id. Every list replacement and save refresh clears it, so it is
    // checked again on the next draw.
    private val missingRoms = HashMap<String, Boolean>()
    // Wall scroll in column units, not design units: wallCardRect multiplies it by columnStep, and
    // arrows move it by the column count.
    private var wallScroll = 0f
    // In edit mode, cards show a remove mark, a press on a card starts dragging it, and cards are
    // not tap targets.
    private var wallEditing = false
    // Game held in an edit-mode drag, or null. While it is set, moves never start a swipe and
    // canRefreshCovers is false.
    private var draggedGameId: String? = null
    private var onboarding: LibraryOnboardingPanel? = null
    // True while a guide is wanted but not on screen. presentOnboarding clears it, and detaching
    // with a guide open sets it again.
    private var onboardingPending = onboardingActive
    // After the first guide, later guides resume from the step stored in settings instead of
    // initialOnboardingStep.
    private var onboardingShown = false
    // Created on the first ROM presence check.
    private val gameLibrary by lazy { GameLibrary(context.applicationContext) }
    private val targets = mutableListOf<Target>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Falls back to the default typefaces when the bundled fonts can't be loaded.
    private val regular = runCatching { resources.getFont(R.font.alibaba_puhuiti_3_55_regular) }.getOrDefault(Typeface.DEFAULT)
    private val medium = runCatching { resources.getFont(R.font.alibaba_puhuiti_3_65_medium) }.getOrDefault(Typeface.DEFAULT_BOLD)

    // Press and latest touch points in design units, plus the press time. swipeTo and settleSwipe
    // measure from these.
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var downTime = 0L
    private var swiping = false
    // Wall scroll at the moment of the press; wall swipes offset from it.
    private var swipeStartScroll = 0f
    // Set after a stick move fires, cleared once the stick returns near centre.
    private var axisHeld = false

    // Gives the index a single daemon worker thread named library-search and a dispatch that posts
    // blocks back through this view. Each change re-runs refreshSearchResults, so an open search
    // sees the new hits.
    private val searchIndex = LibrarySearchIndex(
        worker = Executors.newSingleThreadExecutor { Thread(it, "library-search").apply { isDaemon = true } },
        dispatch = { block -> post { block() } },
        loadPinyin = { GameSearchData.pinyin(context) },
        changed = { refreshSearchResults() },
    )

    // Posted 500 ms after a press on a wall card. It turns on edit mode unless the finger has
    // started swiping or a layer has opened. Up, cancel, swipe start, launch and detach all remove
    // it.
    private val longPress = Runnable {
        if (mode == Mode.WALL && !swiping && layer == Layer.NONE) {
            wallEditing = true
            invalidate()
        }
    }

    init {
        isFocusable = true
        contentDescription = AppBranding.displayName(context)
        // The index is built at once, so search has data before it is first opened.
        rebuildSearchIndex()
    }

    // Uniform factor that fits the design into the view. The smaller ratio wins, so nothing is
    // cropped. Example with a 1280×720 design: a 2400×1080 view gives min(1.875, 1.5) = 1.5.
    // Before layout it is 1.
    private val scale: Float
        get() = if (width > 0 && height > 0) min(width / DESIGN_WIDTH, height / DESIGN_HEIGHT) else 1f
    // Design-unit margin that centres the design along the longer axis. Continuing the example,
    // 2400 / 1.5 = 1600, so insetX = (1600 − 1280) / 2 = 160 and insetY = 0. homeDp divides by the
    // same scale, so at density 3, 12 dp becomes 24 units.
    private val insetX: Float get() = (width / scale - DESIGN_WIDTH) / 2f
    private val insetY: Float get() = (height / scale - DESIGN_HEIGHT) / 2f

    /** Converts dp to design units at the current scale. */
    fun homeDp(dp: Float): Float = dp * resources.displayMetrics.density / scale

    // --- Launch and detail ---------------------------------------------------------------------

    /** A launch owns the screen: the detail closes and input is held until it ends. */
    fun beginLaunchTransition() {
        // Clearing the swipe flag and the pending long press stops a gesture begun before the
        // launch from finishing after it. The detail layer change is reported before the gate goes
        // up.
        launching = true
        swiping = false
        removeCallbacks(longPress)
        if (layer == Layer.DETAIL) setLayer(Layer.NONE)
        updateGate()
        invalidate()
    }

    fun endLaunchTransition() {
        // Lowers only the launch part of the gate. The gate stays up if the detail panel is still
        // mid-animation.
        launching = false
        updateGate()
        invalidate()
    }

    /** Input waits while the detail panel is between closed and open. */
    fun setLinkedDetailProgress(progress: Float) {
        // Example: 0.5 raises the gate, while 0 or 0.99 lowers it, so input returns just before
        // the panel finishes opening.
        linkedProgress = progress.coerceIn(0f, 1f)
        updateGate()
        invalidate()
    }

    private fun updateGate() {
        // && binds tighter than ||, so this reads launching || (0.001 < progress < 0.98).
        val next = launching || linkedProgress > 0.001f && linkedProgress < 0.98f
        // Only a change is sent, so the many progress updates of one animation report the gate
        // once.
        if (next != gated) {
            gated = next
            onInputGateChanged(next)
        }
    }

    private fun selectedProfile(): DemoCartridgeProfile? = cartridges.getOrNull(selectedIndex)

    fun linkedDetailContent(): LinkedDetailContent? {
        // Returns null in an empty library. Saves, cover and ROM presence come from the caches, so
        // repeated calls read storage only after a refresh clears them. A demo profile without a
        // real game shows the GBA platform.
        val profile = selectedProfile() ?: return null
        val game = profile.realGame
        return LinkedDetailContent(
            gameId = profile.gameId,
            title = profile.title,
            platform = game?.platform ?: "GBA",
            saves = saves(profile),
            selectedSave = selectedSaves[profile.gameId] ?: 0,
            cover = coverFor(profile),
            missingRom = missingRom(profile),
            appearance = appearanceFor(profile.gameId),
            defaultTitle = game?.defaultTitle(language) ?: profile.title,
            hasCustomTitle = game?.titleOverride != null,
        )
    }

    /** The automatic save first, as index 0, then every manual slot of the game's core. */
    private fun saves(profile: DemoCartridgeProfile): List<LinkedDetailSave> = saveLists.getOrPut(profile.gameId) {
        // A profile without a real game has no saves. A storage failure also yields an empty list,
        // and that list is cached like a successful one until refreshSaveState or a language
        // change clears it.
        val game = profile.realGame ?: return@getOrPut emptyList()
        runCatching {
            val storage = SessionStorage(context, game.id, coreIdFor(game))
            // Row 0 is always present. Without an automatic state, its subtitle becomes the
            // no-saves text, and its last argument stays true, while slot rows pass their
            // occupancy there.
            val auto = storage.hasAutoState()
            listOf(
                LinkedDetailSave(
                    0,
                    text(R.string.ui_auto_save),
                    if (auto) SaveTimeDisplay.format(storage.autoStateTimestamp()) else text(R.string.ui_no_saves),
                    true,
                ),
            ) + storage.slotInfo().map { slot ->
                LinkedDetailSave(
                    slot.slot,
                    when (slot.slot) {
                        // Slots 1 and 2 have their own labels. Higher slots read as the
                        // manual-save label plus the number, so slot 3 is the label followed by "
                        // 3".
                        1 -> text(R.string.ui_save_1)
                        2 -> text(R.string.ui_save_2)
                        else -> "${text(R.string.ui_manual_save)} ${slot.slot}"
                    },
                    if (slot.occupied) SaveTimeDisplay.format(slot.timestamp) else text(R.string.ui_empty_slot),
                    slot.occupied,
                )
            }
        }.getOrDefault(emptyList())
    }

    // Demo profiles and failed checks count as present, so no reimport button appears for them in
    // drawDetail.
    private fun missingRom(profile: DemoCartridgeProfile): Boolean = missingRoms.getOrPut(profile.gameId) {
        val game = profile.realGame ?: return@getOrPut false
        runCatching { gameLibrary.availability(game) == RomAvailability.MISSING }.getOrDefault(false)
    }

    // Detail actions carry a game id. LibraryLinkedDetailLayout.acceptsAction checks it against
    // whether the detail is open and which game is selected.
    private fun acceptsDetail(gameId: String) =
        LibraryLinkedDetailLayout.acceptsAction(layer == Layer.DETAIL, selectedProfile()?.gameId, gameId)

    fun performLinkedDetailAction(gameId: String, operation: LinkedDetailAction) {
        // Also ignored while a launch runs.
        if (!acceptsDetail(gameId) || launching) return
        // The position is read once, so every callback below gets the position the action was
        // checked against.
        val index = selectedIndex
        val profile = selectedProfile() ?: return
        when (operation) {
            LinkedDetailAction.CLOSE -> setLayer(Layer.NONE)
            // Save 0 is the automatic save, which the emulator continues from.
            LinkedDetailAction.START -> onLaunch(index, profile.title, false, selectedSaves[gameId] ?: 0)
            // CONTINUE always resumes from save 0, whatever save is chosen. RESTART differs from
            // it only in the boolean flag.
            LinkedDetailAction.CONTINUE -> onLaunch(index, profile.title, false, 0)
            LinkedDetailAction.RESTART -> onLaunch(index, profile.title, true, 0)
            LinkedDetailAction.DELETE -> onDeleteRequested(index, profile.title)
            LinkedDetailAction.DOWNLOAD_COVER -> onDownloadCoverRequested(index)
            LinkedDetailAction.UPLOAD_COVER -> onChooseCoverRequested(index)
            // Sends the game's default title in the current language as its new title. A demo
            // profile gets its own title back.
            LinkedDetailAction.RESET_TITLE -> onTitleEditCommitted(index, profile.realGame?.defaultTitle(language) ?: profile.title)
        }
    }

    fun selectLinkedSave(gameId: String, index: Int) {
        // Kept per game id for the life of the view. START and the carousel start button read it.
        if (acceptsDetail(gameId)) selectedSaves[gameId] = index
    }

    /** index is a position in APPROVED_CARTRIDGE_SHELL_COLORS. */
    fun selectLinkedColor(gameId: String, index: Int) {
        // An index outside the palette sends null instead of a colour.
        if (acceptsDetail(gameId)) onShellColorPicked(selectedIndex, APPROVED_CARTRIDGE_SHELL_COLORS.getOrNull(index)?.argb)
    }

    fun selectLinkedMaterial(gameId: String, material: CartridgeShellMaterial) {
        // Like the other detail callbacks, this reports the selected position rather than the id,
        // which acceptsDetail has tied to that position.
        if (acceptsDetail(gameId)) onShellMaterialPicked(selectedIndex, material)
    }

    private fun openDetail() {
        // Does nothing with no games or during a launch. A detail opened from the wall first
        // switches to the carousel, which also ends edit mode.
        if (cartridges.isEmpty() || launching) return
        if (mode != Mode.CAROUSEL) setMode(Mode.CAROUSEL)
        setLayer(Layer.DETAIL)
    }

    // --- Library contents ----------------------------------------------------------------------

    /** Takes the same games with new titles or covers; decoded covers whose file changed go. */
    fun refreshCoverVisuals(cartridges: List<DemoCartridgeProfile>) {
        this.cartridges = cartridges
        // The selection keeps its position and is clamped if the list shrank. Example: index 7 in
        // a new five-game list becomes 4, and an empty list gives 0.
        selectedIndex = selectedIndex.coerceIn(0, (cartridges.size - 1).coerceAtLeast(0))
        // Only bitmaps whose path is still some game's cover stay. A game given a new cover file
        // is decoded again on its next draw, and save lists are kept.
        covers.keys.retainAll(cartridges.mapNotNull { it.realGame?.customCoverPath }.toSet())
        missingRoms.clear()
        rebuildSearchIndex()
        invalidate()
    }

    // False during a launch or while a wall card is held.
    fun canRefreshCovers(): Boolean = !launching && draggedGameId == null

    /** Replaces the list after a reorder or removal and returns the index the focus lands on. */
    fun replaceWallGames(cartridges: List<DemoCartridgeProfile>, focusedGameId: String?): Int {
        this.cartridges = cartridges
        // The focus is found by id, so after a reorder the selection follows the moved game. If
        // that game is gone, the old position is clamped instead.
        val focused = cartridges.indexOfFirst { it.gameId == focusedGameId }
        selectedIndex = if (focused >= 0) focused else selectedIndex.coerceIn(0, (cartridges.size - 1).coerceAtLeast(0))
        // Save rows of removed games go. The cover cache is left as it is.
        saveLists.keys.retainAll(cartridges.map { it.gameId }.toSet())
        missingRoms.clear()
        // With no games left, edit mode ends and an open detail closes.
        if (cartridges.isEmpty()) {
            wallEditing = false
            if (layer == Layer.DETAIL) setLayer(Layer.NONE)
        }
        rebuildSearchIndex()
        invalidate()
        return selectedIndex
    }

    /** Frees the decoded covers while rendering is stopped; they are read again when drawn. */
    fun clearCartridgeAccents() {
        covers.clear()
        invalidate()
    }

    fun refreshSaveState() {
        // The next draw or detail request reads saves and ROM presence from storage again.
        saveLists.clear()
        missingRoms.clear()
        invalidate()
    }

    // Core and controller text is read fresh in drawSettingsDetail, so a redraw is all these two
    // need.
    fun refreshCoreStatus() = invalidate()

    fun refreshControllerStatus() = invalidate()

    fun refreshSettings() {
        // Only a real language change clears the save labels and rebuilds the search index. Other
        // changes only redraw, and drawSettingsDetail reads the theme from the store as it draws.
        val nextLanguage = AppSettingsStore(context).uiLanguage()
        if (nextLanguage != language) {
            language = nextLanguage
            saveLists.clear()
            rebuildSearchIndex()
        }
        invalidate()
    }

    fun setBackgroundMotionEnabled(enabled: Boolean) {
        backgroundMotion = enabled
        // Turning motion off sends the wall back to rest through the same path the tilt input
        // uses.
        if (!enabled) updateCartridgeParallax(0f, 0f)
    }

    /** The cover wall leans a few units with the device tilt. */
    fun updateCartridgeParallax(yaw: Float, pitch: Float) {
        // Tilt is multiplied by 12 and clamped. A yaw of 0.5 gives 6 units, and a yaw of 2 is held
        // at 12.
        val x = if (backgroundMotion) (yaw * 12f).coerceIn(-12f, 12f) else 0f
        val y = if (backgroundMotion) (pitch * 12f).coerceIn(-12f, 12f) else 0f
        // Values are always stored, but only the wall uses them, so only the wall redraws.
        if (x != parallaxX || y != parallaxY) {
            parallaxX = x
            parallaxY = y
            if (mode == Mode.WALL) invalidate()
        }
    }

    private fun coverFor(profile: DemoCartridgeProfile): Bitmap? {
        // Games without a custom cover path, demo profiles included, show only their shell colour.
        val path = profile.realGame?.customCoverPath ?: return null
        return covers.getOrPut(path) {
            runCatching {
                // The first pass reads only the image size, without pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                var sample = 1
                // Doubles the sample size while the next halving would still leave at least 640
                // pixels of width. Example: at 2600 wide, 1300 and 650 pass and 325 stops, so the
                // image decodes at sample 4, about 650 wide.
                while (bounds.outWidth / (sample * 2) >= 640) sample *= 2
                // runCatching turns any exception here into null.
                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
        }
    }

    // --- Search --------------------------------------------------------------------------------

    private fun rebuildSearchIndex() {
        // Only profiles backed by a real game are indexed, each with its shown title and aliases.
        // The official data is handed over as a lambda rather than computed here.
        val games = cartridges.mapNotNull { profile -> profile.realGame?.let { it to profile.title } }
        searchIndex.replace(
            games.map { (game, title) -> GameSearchData.source(game, title, gameSearchAliases(game)) },
            official = { GameSearchData.official(context, games) },
        )
        // Hits are mapped onto the new list right away, and ids no longer in it drop out.
        refreshSearchResults()
    }

    private fun refreshSearchResults() {
        // Results always stay current, but the query callback and redraw happen only while search
        // is open.
        computeSearchResults()
        if (layer == Layer.SEARCH) {
            onSearchQueryChanged(query)
            invalidate()
        }
    }

    /** Search hits as positions in the library, best match first. */
    private fun computeSearchResults() {
        // search returns game ids. This map turns them into positions and drops unknown ids,
        // keeping the index's order. Example: hits [b, x, a] over list [a, b] give [1, 0].
        val positions = cartridges.withIndex().associate { (index, profile) -> profile.gameId to index }
        searchResults = searchIndex.search(query).mapNotNull(positions::get)
    }

    fun isSearchPreparing(): Boolean = searchIndex.preparing

    fun currentQuery(): String = query

    fun currentSearchResults(): List<Int> = searchResults

    // Out-of-range positions give an empty title, and searchCover gives no cover, rather than
    // failing.
    fun detailTitle(index: Int): String = cartridges.getOrNull(index)?.title.orEmpty()

    fun searchCover(index: Int): Bitmap? = cartridges.getOrNull(index)?.let(::coverFor)

    fun setQuery(value: String) {
        // Setting the same text returns early, so the scroll is not reset and the callback is not
        // sent again.
        if (value == query) return
        query = value
        // A new query starts the result list from the top.
        searchScrollOffset = 0f
        computeSearchResults()
        onSearchQueryChanged(query)
        invalidate()
    }

    /** Closes search and opens the chosen game's detail. */
    fun selectSearchResult(index: Int) {
        // Out-of-range positions are ignored. Search closes first, so onSearchRequested(false) is
        // sent. select runs before openDetail, so the detail callback reports the chosen position.
        if (index !in cartridges.indices) return
        closeSearch()
        select(index)
        openDetail()
    }

    fun setSearchScrollOffset(offset: Float) {
        // Negative offsets are held at 0.
        searchScrollOffset = offset.coerceAtLeast(0f)
        invalidate()
    }

    /** The search panel stays at its design position, so views laid over it need no shift. */
    fun searchContentOffsetY(): Float = 0f

    // Results end 24 units above the panel's bottom edge.
    fun searchResultsBottomEdge(): Float = SEARCH_PANEL_BOTTOM - 24f

    // Square hit area of the search close button in design units, centred on the button's centre.
    fun searchCloseVisualRect(): RectF = RectF(
        SEARCH_CLOSE_CENTER_X - SEARCH_CLOSE_HIT_HALF_SIZE,
        SEARCH_CLOSE_CENTER_Y - SEARCH_CLOSE_HIT_HALF_SIZE,
        SEARCH_CLOSE_CENTER_X + SEARCH_CLOSE_HIT_HALF_SIZE,
        SEARCH_CLOSE_CENTER_Y + SEARCH_CLOSE_HIT_HALF_SIZE,
    )

    private fun openSearch() {
        // Refused during a launch. Otherwise the layer switches and onSearchRequested(true) asks
        // for the search sheet.
        if (launching) return
        setLayer(Layer.SEARCH)
        onSearchRequested(true)
    }

    private fun closeSearch() {
        // Acts only when search is the open layer, so dismissForImport, openSettingsHome and
        // selectSearchResult can call it without sending a stray onSearchRequested(false).
        if (layer != Layer.SEARCH) return
        setLayer(Layer.NONE)
        onSearchRequested(false)
    }

    // --- Layers --------------------------------------------------------------------------------

    private fun setLayer(next: Layer) {
        // A call for the open layer is ignored, so the callback hears only real changes: whether
        // any layer is open, whether it is the detail, and the selection.
        if (layer == next) return
        layer = next
        onCartridgeDetailChanged(next != Layer.NONE, next == Layer.DETAIL, selectedIndex)
        invalidate()
    }

    private fun setMode(next: Mode) {
        if (mode == next) return
        mode = next
        // Any mode change ends wall editing. Entering the wall scrolls it so the selected card is
        // in view.
        wallEditing = false
        if (next == Mode.WALL) wallScroll = wallLayout().reveal(selectedIndex, cartridges.size, wallScroll)
        onOverlayModeChanged(next)
        invalidate()
    }

    /** Closes the topmost layer; false when the home has nothing left to close. */
    fun closeTransientLayer(): Boolean {
        // Closes from the top down: search, then the settings detail back to the settings home,
        // then settings or detail to the bare home, then wall edit mode. Onboarding and the bare
        // home are not closed here, so false comes back for them.
        when {
            layer == Layer.SEARCH -> closeSearch()
            layer == Layer.SETTINGS_DETAIL -> setLayer(Layer.SETTINGS)
            layer == Layer.SETTINGS || layer == Layer.DETAIL -> setLayer(Layer.NONE)
            wallEditing -> {
                wallEditing = false
                invalidate()
            }
            else -> return false
        }
        return true
    }

    /** Clears every layer so an import surface can take the screen. */
    fun dismissForImport() {
        closeSearch()
        wallEditing = false
        // Onboarding is left open; its panel has its own file and folder choices.
        if (layer != Layer.ONBOARDING) setLayer(Layer.NONE)
    }

    fun openSettingsHome() {
        // Refused during a launch. An open search closes first, so onSearchRequested(false) is
        // sent before settings open.
        if (launching) return
        closeSearch()
        setLayer(Layer.SETTINGS)
    }

    /** index is a SettingsDestination position. */
    fun openSettingsDetail(index: Int) {
        // An index past the last destination returns before anything changes. The settings focus
        // follows the opened destination, so going back lands on its row.
        settingsDestination = SettingsDestination.entries.getOrNull(index) ?: return
        settingsFocus = index
        setLayer(Layer.SETTINGS_DETAIL)
    }

    fun showOnboarding() {
        onboardingPending = true
        // Presentation is posted rather than run now. Before attachment, onAttachedToWindow picks
        // up the pending flag instead.
        if (isAttachedToWindow) post { presentOnboarding() }
    }

    private fun presentOnboarding() {
        val activity = context as? Activity ?: return
        // Needs an Activity context, a pending request, no guide already open and an activity that
        // is not finishing. If any check fails, the request stays pending.
        if (!onboardingPending || onboarding != null || activity.isFinishing) return
        onboardingPending = false
        val store = AppSettingsStore(context)
        val theme = store.load().uiTheme
        // Dark when the theme is DARK, or when it is SYSTEM and the device is in night mode; &&
        // binds before ||.
        val dark = theme == UiTheme.DARK || theme == UiTheme.SYSTEM &&
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // The first guide of this view starts at the constructor's step. A guide shown again after
        // a detach resumes from the stored step, which the changed callback keeps current.
        val step = if (onboardingShown) store.onboardingStep() else initialOnboardingStep
        onboardingShown = true
        // lateinit lets complete refer to its own panel; complete only runs after panel is
        // assigned.
        lateinit var panel: LibraryOnboardingPanel
        // On completion the panel is dismissed, the reference cleared, the home returns to NONE,
        // and then the panel's boolean goes to onOnboardingCompleted.
        panel = LibraryOnboardingPanel(
            activity, dark, language, step, false,
            changed = { next, _ -> store.setOnboardingStep(next) },
            chooseFile = onChooseRomFile,
            chooseFolder = onChooseRomFolder,
            complete = { useController ->
                panel.dismiss()
                onboarding = null
                setLayer(Layer.NONE)
                onOnboardingCompleted(useController)
            },
        )
        onboarding = panel
        // The layer is set before show, so key and touch handlers already refuse input when the
        // panel appears.
        setLayer(Layer.ONBOARDING)
        panel.show(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Shows a guide requested before attachment or cut off by an earlier detach.
        if (onboardingPending) post { presentOnboarding() }
    }

    override fun onDetachedFromWindow() {
        // Removing the runnable stops it from turning on edit mode in a detached view.
        removeCallbacks(longPress)
        // A guide cut off by detaching comes back when the view is attached again.
        onboarding?.let {
            it.dismiss()
            onboardingPending = true
        }
        onboarding = null
        super.onDetachedFromWindow()
    }

    // --- Selection -----------------------------------------------------------------------------

    private fun select(index: Int) {
        // Does nothing in an empty library. The carousel wraps and the wall stops at the ends:
        // with five games, −1 becomes 4 in the carousel but 0 on the wall.
        if (cartridges.isEmpty()) return
        val next = if (mode == Mode.CAROUSEL) Math.floorMod(index, cartridges.size) else index.coerceIn(0, cartridges.lastIndex)
        // No change means no callbacks, so pushing past the end of the wall sends nothing.
        if (next == selectedIndex) return
        selectedIndex = next
        // The wall scroll is adjusted in both modes, so a later switch to the wall starts near the
        // selection.
        wallScroll = wallLayout().reveal(next, cartridges.size, wallScroll)
        mimiGesture.landed(cartridges[next].gameId, SystemClock.uptimeMillis())
        onSelectionChanged(next)
        invalidate()
    }

    fun handleControllerKey(event: KeyEvent): Boolean {
        // While onboarding or a launch owns the screen, keys go back to the caller unhandled.
        if (layer == Layer.ONBOARDING || launching) return false
        val handled = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_BUTTON_X -> true
            else -> false
        }
        // Every listed key is claimed for both down and up, so the release of a handled key is
        // consumed too; only the down acts.
        if (!handled) return false
        if (event.action != KeyEvent.ACTION_DOWN) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_L1 -> step(-1, 1)
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_R1 -> step(1, 1)
            KeyEvent.KEYCODE_DPAD_UP -> step(-1, 2)
            KeyEvent.KEYCODE_DPAD_DOWN -> step(1, 2)
            // Confirm opens the detail from the bare home. In the settings home it sends the
            // focused row index to onOpenRemoved, as a tap on that row does. In other layers it is
            // returned unhandled.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> when (layer) {
                Layer.NONE -> openDetail()
                Layer.SETTINGS -> onOpenRemoved(settingsFocus)
                else -> return false
            }
            // Returns false when nothing was open, leaving the key to the caller.
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ESCAPE -> return closeTransientLayer()
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_SEARCH -> if (layer == Layer.NONE) openSearch() else return false
            KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MENU -> if (layer == Layer.NONE) openSettingsHome() else return false
            // X toggles between carousel and wall, but only on the bare home.
            KeyEvent.KEYCODE_BUTTON_X -> if (layer == Layer.NONE) setMode(if (mode == Mode.CAROUSEL) Mode.WALL else Mode.CAROUSEL) else return false
        }
        return true
    }

    /** axis 1 is left and right, axis 2 up and down; settings rows move in two columns. */
    private fun step(direction: Int, axis: Int) {
        // On the home, left and right move one game, and up and down move a whole row on the wall
        // but nothing in the carousel. In settings, axis 2 moves by two positions, one row of the
        // two-column grid: from focus 3, down gives 5 and up gives 1.
        when (layer) {
            Layer.NONE -> when {
                axis == 1 -> select(selectedIndex + direction)
                // Example: with 4 columns and selection 6, down gives 10, which select clamps to
                // the last game.
                mode == Mode.WALL -> select(selectedIndex + direction * wallLayout().columns.coerceAtLeast(1))
            }
            Layer.SETTINGS -> {
                settingsFocus = (settingsFocus + direction * axis).coerceIn(0, SettingsDestination.entries.lastIndex)
                invalidate()
            }
            else -> Unit
        }
    }

    /** A stick or hat push past half way moves once; it must come back before moving again. */
    fun handleControllerMotion(event: MotionEvent): Boolean {
        // Only joystick events count. The source is a bit set, so every joystick bit must be
        // present.
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK) return false
        if (layer == Layer.ONBOARDING || launching) return false
        // The hat axis is used when it is off centre; otherwise the analog stick is read. Both
        // report down as positive y, matching the +1 of DPAD_DOWN.
        val x = event.getAxisValue(MotionEvent.AXIS_HAT_X).takeIf { it != 0f } ?: event.getAxisValue(MotionEvent.AXIS_X)
        val y = event.getAxisValue(MotionEvent.AXIS_HAT_Y).takeIf { it != 0f } ?: event.getAxisValue(MotionEvent.AXIS_Y)
        // After a move, the stick must drop inside 0.25 on both axes before the next one. The gap
        // up to 0.5 stops a stick resting near the threshold from repeating. Example: x 0.6 moves,
        // 0.4 does nothing, 0.2 re-arms.
        if (axisHeld) {
            if (abs(x) < 0.25f && abs(y) < 0.25f) axisHeld = false
            return true
        }
        when {
            // Horizontal wins when both axes pass half way. Inside the dead zone the event is
            // still consumed without arming the hold.
            abs(x) >= 0.5f -> step(if (x > 0f) 1 else -1, 1)
            abs(y) >= 0.5f -> step(if (y > 0f) 1 else -1, 2)
            else -> return true
        }
        axisHeld = true
        return true
    }

    // --- Touch ---------------------------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // During a launch or onboarding, touches are consumed and ignored.
        if (launching || layer == Layer.ONBOARDING) return true
        // Converts screen pixels back to design units, the inverse of the scale and translate in
        // onDraw.
        val x = event.x / scale - insetX
        val y = event.y / scale - insetY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                lastX = x
                lastY = y
                downTime = event.eventTime
                swiping = false
                swipeStartScroll = wallScroll
                // On the wall, a press on a card starts a drag at once in edit mode, or otherwise
                // arms the 500 ms long press. A press between cards does neither.
                if (layer == Layer.NONE && mode == Mode.WALL) {
                    val position = wallCardAt(x, y)
                    if (wallEditing && position != null) draggedGameId = cartridges[position].gameId
                    else if (position != null) postDelayed(longPress, 500L)
                }
                // In the carousel, the gesture handler learns of every press with the selected
                // game, even a press on a button.
                if (layer == Layer.NONE && mode == Mode.CAROUSEL) selectedProfile()?.let { mimiGesture.down(it.gameId, event.eventTime) }
            }
            MotionEvent.ACTION_MOVE -> {
                // Only horizontal travel beyond 12 dp starts a swipe, and never during a drag.
                // Vertical travel is ignored. A swipe cancels the long press.
                if (!swiping && abs(x - downX) > homeDp(12f) && draggedGameId == null) {
                    swiping = true
                    removeCallbacks(longPress)
                }
                // Swipes move the carousel or wall only on the bare home. With a layer open, the
                // swiping flag still suppresses the tap on release.
                if (swiping && layer == Layer.NONE) swipeTo(x, event.eventTime)
                lastX = x
                lastY = y
                // The held card follows lastX and lastY, so each move redraws.
                if (draggedGameId != null) invalidate()
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                // The drag id is cleared before the drop, so any callback it triggers sees no drag
                // in progress.
                val dragged = draggedGameId
                draggedGameId = null
                when {
                    dragged != null -> dropWallCard(dragged, x, y)
                    swiping && layer == Layer.NONE -> settleSwipe(x, event.eventTime)
                    // A tap fires the last-drawn target that holds both the press and release
                    // points, so sliding off a button cancels it. Modal shells add empty backdrop
                    // and panel targets that take taps meant for the home beneath.
                    !swiping -> targets.lastOrNull { it.rect.contains(x, y) && it.rect.contains(downX, downY) }?.action?.invoke()
                }
                swiping = false
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPress)
                draggedGameId = null
                // A cancelled carousel swipe ends the drag and resets the progress without
                // selecting. A cancelled wall swipe stays where it scrolled to.
                if (swiping && mode == Mode.CAROUSEL) {
                    mimiGesture.endDrag()
                    onCarouselProgress(0f, 0f)
                }
                swiping = false
                invalidate()
            }
        }
        return true
    }

    private fun swipeTo(x: Float, time: Long) {
        if (mode == Mode.CAROUSEL) {
            // Progress is travel as a fraction of the cartridge surface width, clamped to ±1.
            // Motion is the last step in 24 dp units. Example: on a 400-unit surface, 120 units of
            // travel give 0.3.
            val progress = ((x - downX) / CAROUSEL_MODEL_SURFACE_RECT.width()).coerceIn(-1f, 1f)
            val motion = (x - lastX) / homeDp(24f)
            mimiGesture.move(progress, motion, time)
            onCarouselProgress(progress, motion)
        } else {
            val layout = wallLayout()
            // Dragging right lowers the scroll: moving two column steps right from scroll 3 gives
            // 1, held between 0 and maxScroll.
            wallScroll = (swipeStartScroll - (x - downX) / layout.columnStep.coerceAtLeast(1f))
                .coerceIn(0f, layout.maxScroll(cartridges.size))
            invalidate()
        }
    }

    /** A swipe past 30% of the cartridge moves one game; the carousel then comes to rest. */
    private fun settleSwipe(x: Float, time: Long) {
        if (mode == Mode.CAROUSEL) {
            // Release progress is not clamped. A positive (rightward) swipe selects the previous
            // game: on a 400-unit surface, +150 gives 0.375, so the index drops by one, while +100
            // gives 0.25 and the same game stays.
            val progress = (x - downX) / CAROUSEL_MODEL_SURFACE_RECT.width()
            mimiGesture.release(progress, time)
            onCarouselProgress(0f, 0f)
            if (abs(progress) > 0.3f) select(selectedIndex + if (progress > 0f) -1 else 1)
        } else {
            val layout = wallLayout()
            // Elapsed time has a 1 ms floor, so an instant release cannot divide by zero.
            val seconds = ((time - downTime).coerceAtLeast(1L)) / 1000f
            // Scroll change per second divided by the column count. Example: 4 columns scrolled in
            // 0.25 s with 4 columns gives 4 / 0.25 / 4 = 4.
            val velocity = (wallScroll - swipeStartScroll) / seconds / layout.columns.coerceAtLeast(1)
            wallScroll = layout.settleScroll(swipeStartScroll, wallScroll, velocity, cartridges.size)
        }
    }

    // --- Cover wall ----------------------------------------------------------------------------

    private fun wallLayout(): LibraryHomePresentationPolicy.Layout = LibraryHomePresentationPolicy.layout(
        0f, TOP_ACTION_HIT_BOTTOM, DESIGN_WIDTH, DESIGN_HEIGHT, homeDp(1f), homeDp(32f), cartridges.size,
    )

    // The layout is rebuilt on each wallLayout call from the view's size and the game count. A
    // card sits at its column minus the scroll, times the column step, plus the tilt offset.
    // Example: column 5, scroll 3.5 and step 200 put it 300 right of cardStart.
    private fun wallCardRect(layout: LibraryHomePresentationPolicy.Layout, position: Int): RectF {
        val left = layout.cardStart + (layout.column(position) - wallScroll) * layout.columnStep + parallaxX
        val top = layout.gridTop + layout.row(position) * layout.rowStep + parallaxY
        return RectF(left, top, left + layout.cardWidth, top + layout.cardHeight)
    }

    private fun wallCardAt(x: Float, y: Float): Int? {
        val layout = wallLayout()
        // Only visible cards are tested, and the first one holding the point wins.
        return layout.visiblePositions(cartridges.size, wallScroll).firstOrNull { wallCardRect(layout, it).contains(x, y) }
    }

    private fun dropWallCard(gameId: String, x: Float, y: Float) {
        // If the held game left the list meanwhile, the drop does nothing.
        val current = cartridges.indexOfFirst { it.gameId == gameId }.takeIf { it >= 0 } ?: return
        val slot = CoverWallInteractionPolicy.dropSlot(wallLayout(), cartridges.size, wallScroll, x, y, x, y, current)
        // A release on the card's own slot, or on no slot, does not reorder. It counts as a press
        // on the remove mark if it lands inside that mark's hit area, which is how cards are
        // removed in edit mode.
        if (slot == null || slot == current) {
            val rect = wallCardRect(wallLayout(), current)
            val unit = homeDp(1f)
            if (CoverWallInteractionPolicy.removeHit(rect.left, rect.top, rect.right, rect.bottom, unit).contains(x, y)) {
                onCartridgeRemoveRequested(gameId)
            }
            return
        }
        // Sends the moved game and the game now in the target slot. The list here changes only
        // when replaceWallGames is called.
        onCartridgeOrderCommitted(gameId, cartridges[slot].gameId)
    }

    // --- Drawing -------------------------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Targets are rebuilt each frame in drawing order, the order onTouchEvent searches from
        // the end.
        targets.clear()
        canvas.save()
        canvas.scale(scale, scale)
        canvas.translate(insetX, insetY)
        // The home fades as the detail opens: at linkedProgress 0.25 it draws at alpha 0.75.
        val chrome = (1f - linkedProgress).coerceIn(0f, 1f)
        // With the detail fully open, the home and top bar are skipped entirely, so none of their
        // targets exist.
        if (layer != Layer.DETAIL || chrome > 0f) {
            if (cartridges.isEmpty()) drawEmpty(canvas) else if (mode == Mode.WALL) drawWall(canvas) else drawCarousel(canvas, chrome)
            drawTopBar(canvas, chrome)
        }
        when (layer) {
            Layer.DETAIL -> drawDetail(canvas)
            Layer.SEARCH -> drawSearch(canvas)
            Layer.SETTINGS -> drawSettings(canvas)
            Layer.SETTINGS_DETAIL -> drawSettingsDetail(canvas)
            else -> Unit
        }
        canvas.restore()
    }

    // Strings follow the view's chosen language rather than the device locale.
    private fun text(id: Int): String = UiResourceText.get(id, language)

    private fun label(canvas: Canvas, value: String, centerX: Float, centerY: Float, maxWidth: Float, size: Float, color: Int, bold: Boolean = false, lines: Int = 1) {
        CanvasTextLayout.drawCentered(canvas, value, centerX, centerY, maxWidth, size, color, if (bold) medium else regular, lines)
    }

    /** A rounded button; it runs action on a tap when enabled. */
    private fun button(canvas: Canvas, rect: RectF, title: String, primary: Boolean = false, enabled: Boolean = true, alpha: Float = 1f, action: () -> Unit) {
        // Primary buttons fill with the text colour and use the surface colour for their label.
        // Others fill with the surface colour and get a faint outline. Disabled buttons draw at
        // half alpha.
        paint.style = Paint.Style.FILL
        paint.color = withAlpha(if (primary) LIGHT_THEME_TEXT else LIGHT_THEME_SURFACE, alpha * if (enabled) 1f else 0.5f)
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint)
        if (!primary) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = homeDp(1f)
            paint.color = withAlpha(LIGHT_THEME_MUTED, alpha * 0.35f)
            canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint)
            paint.style = Paint.Style.FILL
        }
        label(canvas, title, rect.centerX(), rect.centerY(), rect.width() - 16f, 16f,
            withAlpha(if (primary) LIGHT_THEME_SURFACE else LIGHT_THEME_TEXT, alpha * if (enabled) 1f else 0.5f), bold = true)
        // Only enabled buttons drawn above half opacity become tappable. Example: at chrome alpha
        // 0.4 the home buttons still draw but take no taps.
        if (enabled && alpha > 0.5f) targets += Target(RectF(rect), action)
    }

    // Scales the colour's own alpha rather than replacing it: 0x80FFFFFF at 0.5 gives alpha 0x40.
    // The factor is clamped to 0–1.
    private fun withAlpha(color: Int, alpha: Float): Int =
        (color and 0x00ffffff) or (((color ushr 24) * alpha.coerceIn(0f, 1f)).toInt() shl 24)

    private fun pillWidth(title: String): Float {
        // Measures at the size and bold face button uses, plus 40 units of padding. It changes the
        // shared paint's size and typeface.
        paint.textSize = 16f
        paint.typeface = medium
        return paint.measureText(title) + 40f
    }

    private fun drawTopBar(canvas: Canvas, alpha: Float) {
        // The first-start guide is a sheet over the home, which stays whole behind it.
        if (layer != Layer.NONE && layer != Layer.DETAIL && layer != Layer.ONBOARDING) return
        label(canvas, AppBranding.displayName(context), 48f + 120f, TOP_ACTION_CENTER_Y, 240f, 24f, withAlpha(LIGHT_THEME_TEXT, alpha), bold = true)
        // Actions are listed left to right but placed from the right edge, hence asReversed, which
        // puts settings rightmost.
        val actions = buildList<Pair<String, () -> Unit>> {
            if (mode == Mode.WALL && cartridges.isNotEmpty()) {
                // The edit toggle appears only on a non-empty wall.
                add(text(if (wallEditing) R.string.wall_edit_done else R.string.wall_edit_enter) to { wallEditing = !wallEditing; invalidate() })
            }
            add(text(R.string.library_ui_search) to ::openSearch)
            if (cartridges.isNotEmpty()) {
                add(text(if (mode == Mode.CAROUSEL) R.string.library_ui_grid else R.string.library_ui_carousel) to {
                    setMode(if (mode == Mode.CAROUSEL) Mode.WALL else Mode.CAROUSEL)
                })
            }
            add(text(R.string.library_ui_add) to onOpenImport)
            add(text(R.string.library_ui_settings) to ::openSettingsHome)
        }
        // Pills start 48 units in from the right edge, with 12 units between them.
        var right = DESIGN_WIDTH - 48f
        for ((title, action) in actions.asReversed()) {
            val width = pillWidth(title)
            button(canvas, RectF(right - width, TOP_ACTION_CENTER_Y - 24f, right, TOP_ACTION_CENTER_Y + 24f), title, alpha = alpha, action = action)
            right -= width + 12f
        }
    }

    private fun drawCarousel(canvas: Canvas, alpha: Float) {
        val profile = selectedProfile() ?: return
        val surface = CAROUSEL_MODEL_SURFACE_RECT
        // The whole cartridge area opens the detail. It is added first, so the arrow and pill
        // buttons drawn later win where they overlap.
        if (layer == Layer.NONE) targets += Target(RectF(surface), ::openDetail)
        label(canvas, profile.title, DESIGN_WIDTH / 2f, 586f, 760f, 26f, withAlpha(LIGHT_THEME_TEXT, alpha), bold = true)
        // Shown one-based: the first of 12 games reads 1 / 12.
        label(canvas, "${selectedIndex + 1} / ${cartridges.size}", DESIGN_WIDTH / 2f, 614f, 200f, 14f, withAlpha(LIGHT_THEME_MUTED, alpha))
        // Arrows appear only with more than one game, and they wrap because select wraps in the
        // carousel.
        if (cartridges.size > 1) {
            button(canvas, RectF(surface.left - 96f, surface.centerY() - 28f, surface.left - 40f, surface.centerY() + 28f), "‹", alpha = alpha) { select(selectedIndex - 1) }
            button(canvas, RectF(surface.right + 40f, surface.centerY() - 28f, surface.right + 96f, surface.centerY() + 28f), "›", alpha = alpha) { select(selectedIndex + 1) }
        }
        val detailTitle = text(R.string.ui_game_details)
        val startTitle = text(R.string.ui_start_game)
        val detailWidth = pillWidth(detailTitle)
        val startWidth = pillWidth(startTitle)
        // Centres the two pills with 16 units between them.
        val left = DESIGN_WIDTH / 2f - (detailWidth + 16f + startWidth) / 2f
        val top = BOTTOM_ACTION_CENTER_Y + 18f - 24f
        button(canvas, RectF(left, top, left + detailWidth, top + 48f), detailTitle, alpha = alpha, action = ::openDetail)
        button(canvas, RectF(left + detailWidth + 16f, top, left + detailWidth + 16f + startWidth, top + 48f), startTitle, primary = true, alpha = alpha) {
            // The check runs at tap time, so a launch or layer that began after this frame was
            // drawn blocks it.
            if (layer == Layer.NONE && !launching) onLaunch(selectedIndex, profile.title, false, selectedSaves[profile.gameId] ?: 0)
        }
    }

    private fun drawWall(canvas: Canvas) {
        val layout = wallLayout()
        val unit = homeDp(1f)
        paint.style = Paint.Style.FILL
        // Only visible positions are drawn. Each becomes a tap target unless editing or being
        // dragged.
        for (position in layout.visiblePositions(cartridges.size, wallScroll)) {
            val profile = cartridges[position]
            val dragging = profile.gameId == draggedGameId
            // The held card is drawn centred on the finger instead of in its slot.
            val rect = wallCardRect(layout, position).apply { if (dragging) offsetTo(lastX - width() / 2f, lastY - height() / 2f) }
            val coverRect = RectF(rect.left, rect.top, rect.right, rect.top + layout.coverHeight)
            // The shell colour fills the cover area first and is all a game without a cover shows.
            paint.color = shellColorFor(profile.gameId)
            canvas.drawRoundRect(coverRect, 8f * unit, 8f * unit, paint)
            coverFor(profile)?.let { bitmap ->
                val fill = LibraryHomePresentationPolicy.fillCover(bitmap.width, bitmap.height, coverRect.left, coverRect.top, coverRect.right, coverRect.bottom)
                canvas.save()
                canvas.clipRect(coverRect)
                canvas.drawBitmap(bitmap, null, RectF(fill.left, fill.top, fill.right, fill.bottom), paint)
                canvas.restore()
            }
            // The selected card gets a 3 dp outline in the text colour.
            if (position == selectedIndex) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f * unit
                paint.color = LIGHT_THEME_TEXT
                canvas.drawRoundRect(coverRect, 8f * unit, 8f * unit, paint)
                paint.style = Paint.Style.FILL
            }
            label(canvas, profile.title, rect.centerX(), coverRect.bottom + (rect.bottom - coverRect.bottom) / 2f, rect.width(), 14f, LIGHT_THEME_TEXT)
            if (wallEditing) {
                val remove = CoverWallInteractionPolicy.removeVisual(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom, unit)
                paint.color = LIGHT_THEME_SURFACE
                canvas.drawRoundRect(RectF(remove.left, remove.top, remove.right, remove.bottom), 8f * unit, 8f * unit, paint)
                label(canvas, "×", remove.centerX, remove.centerY, remove.right - remove.left, 18f, LIGHT_THEME_TEXT, bold = true)
            } else if (!dragging) {
                // A tap on the selected card opens its detail; a tap on any other card only
                // selects it.
                targets += Target(RectF(rect)) { if (position == selectedIndex) openDetail() else select(position) }
            }
        }
        // Page arrows appear only when the wall overflows and no layer is open.
        val pages = layout.maxScroll(cartridges.size) > 0f
        if (pages && layer == Layer.NONE) {
            val half = layout.toolSize / 2f
            val middle = (layout.toolTop + layout.toolBottom) / 2f
            button(canvas, RectF(layout.toolLeft - half, middle - half, layout.toolLeft + half, middle + half), "‹") {
                // The left arrow steps back by the column count, stops at 0 and snaps. The right
                // arrow leaves any limit at the far end to snapScroll.
                wallScroll = (wallScroll - layout.columns).coerceAtLeast(0f).let { layout.snapScroll(it, cartridges.size) }
                invalidate()
            }
            button(canvas, RectF(layout.toolRight - half, middle - half, layout.toolRight + half, middle + half), "›") {
                wallScroll = layout.snapScroll(wallScroll + layout.columns, cartridges.size)
                invalidate()
            }
        }
    }

    private fun drawEmpty(canvas: Canvas) {
        val unit = homeDp(1f)
        val title = text(R.string.library_ui_first_game)
        // Sets the text size before measuring, so the measured width matches the 16-unit button
        // label.
        paint.textSize = 16f
        val empty = LibraryHomePresentationPolicy.emptyLayout(wallLayout(), unit, paint.measureText(title), 24f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * unit
        paint.color = LIGHT_THEME_BORDER
        canvas.drawRoundRect(RectF(empty.slot.left, empty.slot.top, empty.slot.right, empty.slot.bottom), 12f * unit, 12f * unit, paint)
        paint.style = Paint.Style.FILL
        label(canvas, text(R.string.ui_library_empty_add_your_first_game), DESIGN_WIDTH / 2f, empty.slot.top - 32f, 720f, 18f, LIGHT_THEME_MUTED)
        val action = RectF(empty.action.left, empty.action.top, empty.action.right, empty.action.bottom)
        // The add button is drawn only on the bare home; the prompt and outline stay visible under
        // layers.
        if (layer == Layer.NONE) button(canvas, action, title, primary = true, action = onOpenImport)
    }

    private fun drawDetail(canvas: Canvas) {
        // Only the three save actions, plus a reimport button when the ROM is missing, are drawn
        // here.
        val profile = selectedProfile() ?: return
        // Buttons fade in with the panel, and the alpha rule in button makes them tappable only
        // past half open.
        val alpha = linkedProgress
        // Three equal widths with two 16-unit gaps: (content width − 32) / 3.
        val width = (DETAIL_LEFT_CONTENT_RIGHT - DETAIL_LEFT_CONTENT_LEFT - 32f) / 3f
        val actions = listOf(
            text(R.string.ui_import_saves) to { onImportSaveRequested(selectedIndex) },
            text(R.string.ui_export) to { onExportSaveRequested(selectedIndex) },
            text(R.string.ui_recover_saves) to { onRestoreSaveBackupRequested(selectedIndex) },
        )
        actions.forEachIndexed { index, (title, action) ->
            val left = DETAIL_LEFT_CONTENT_LEFT + index * (width + 16f)
            button(canvas, RectF(left, DETAIL_ACTION_TOP, left + width, DETAIL_ACTION_TOP + DETAIL_ACTION_HEIGHT), title, alpha = alpha, action = action)
        }
        val game = profile.realGame
        if (game != null && missingRom(profile)) {
            // The reimport button spans the content width, one button height plus 12 units above
            // the save row.
            val top = DETAIL_ACTION_TOP - DETAIL_ACTION_HEIGHT - 12f
            button(canvas, RectF(DETAIL_LEFT_CONTENT_LEFT, top, DETAIL_LEFT_CONTENT_RIGHT, top + DETAIL_ACTION_HEIGHT), text(R.string.ui_re_import_rom), primary = true, alpha = alpha) {
                onReimportGameRequested(game.id)
            }
        }
    }

    private fun drawShell(canvas: Canvas, panel: RectF, title: String, secondary: Boolean, close: () -> Unit, back: () -> Unit = {}) {
        // The backdrop covers the whole view, margins outside the design area included. Its empty
        // target takes taps meant for the home behind.
        PocketModalComponents.drawBackdrop(canvas, RectF(-insetX, -insetY, DESIGN_WIDTH + insetX, DESIGN_HEIGHT + insetY), paint)
        targets += Target(RectF(-insetX, -insetY, DESIGN_WIDTH + insetX, DESIGN_HEIGHT + insetY)) {}
        val geometry = PocketModalComponents.drawTaskShell(
            canvas, panel, paint, LIGHT_THEME_PANEL, LIGHT_THEME_BORDER, withAlpha(LIGHT_THEME_SHADOW, 0.25f), LIGHT_THEME_TEXT,
            homeDp(PocketModalComponents.Typography.TASK_TITLE), secondary, unit = ::homeDp,
            drawTitle = { rect -> CanvasTextLayout.draw(canvas, title, rect.left, rect.top, rect.width(), homeDp(PocketModalComponents.Typography.TASK_TITLE), LIGHT_THEME_TEXT, medium, 1) },
            drawBackIcon = { rect, size, color -> label(canvas, "‹", rect.centerX(), rect.centerY(), rect.width(), size * 1.4f, color, bold = true) },
            drawCloseIcon = { x, y, size, color -> label(canvas, "×", x, y, size * 2f, size * 1.2f, color, bold = true) },
        )
        // An empty target for the panel itself; back, close and row targets are added after it and
        // so sit above it.
        targets += Target(RectF(panel)) {}
        // A back target exists only when the shell geometry has a back rectangle.
        geometry.back?.let { targets += Target(RectF(it), back) }
        // The close target uses the hit rectangle hitRectForVisual derives from the icon's visual
        // bounds.
        targets += Target(PocketModalComponents.hitRectForVisual(geometry.closeVisual, ::homeDp), close)
    }

    /** The search itself is the LibrarySearchPanel sheet the root shows over this view; the home only dims behind it. */
    private fun drawSearch(canvas: Canvas) {
        PocketModalComponents.drawBackdrop(canvas, RectF(-insetX, -insetY, DESIGN_WIDTH + insetX, DESIGN_HEIGHT + insetY), paint)
    }

    private fun drawSettings(canvas: Canvas) {
        val panel = RectF(SETTINGS_PANEL_LEFT, SETTINGS_PANEL_TOP, SETTINGS_PANEL_RIGHT, SETTINGS_PANEL_BOTTOM)
        drawShell(canvas, panel, text(R.string.ui_settings), false, close = { setLayer(Layer.NONE) })
        // Two equal columns: indices 0 and 1 share the first row, 2 and 3 the second. Example:
        // index 5 is column 1, row 2.
        val columnWidth = (SETTINGS_CONTENT_RIGHT - SETTINGS_CONTENT_LEFT - SETTINGS_COLUMN_GAP) / 2f
        SettingsDestination.entries.forEachIndexed { index, destination ->
            val x = SETTINGS_CONTENT_LEFT + (index % 2) * (columnWidth + SETTINGS_COLUMN_GAP)
            val y = SETTINGS_ROW_TOP + (index / 2) * (SETTINGS_ROW_HEIGHT + SETTINGS_ROW_GAP)
            val rect = RectF(x, y, x + columnWidth, y + SETTINGS_ROW_HEIGHT)
            // The focused row gets a 3-unit border in the text colour, the others a 1-unit border.
            PocketModalComponents.drawRowSurface(canvas, rect, paint, LIGHT_THEME_BACKGROUND,
                if (index == settingsFocus) LIGHT_THEME_TEXT else LIGHT_THEME_BORDER, if (index == settingsFocus) 3f else 1f, ::homeDp)
            val titleRect = PocketModalComponents.rowTitleBounds(rect, true, ::homeDp)
            CanvasTextLayout.draw(canvas, destination.title(language), titleRect.left, rect.top + 14f, titleRect.width(), 16f, LIGHT_THEME_TEXT, medium, 1)
            label(canvas, "›", PocketModalComponents.rowTrailingCenterX(rect, ::homeDp), rect.centerY(), 24f, 22f, LIGHT_THEME_MUTED)
            // A tap moves the focus to the row and sends its index to onOpenRemoved, as the
            // confirm key does.
            targets += Target(rect) {
                settingsFocus = index
                onOpenRemoved(index)
            }
        }
    }

    private fun drawSettingsDetail(canvas: Canvas) {
        val panel = RectF(SETTINGS_PANEL_LEFT, SETTINGS_PANEL_TOP, SETTINGS_PANEL_RIGHT, SETTINGS_PANEL_BOTTOM)
        // Close goes straight to the bare home, and back returns to the settings home.
        drawShell(canvas, panel, settingsDestination.title(language), true, close = { setLayer(Layer.NONE) }, back = { setLayer(Layer.SETTINGS) })
        val lines = mutableListOf<String>()
        val actions = mutableListOf<Triple<String, Boolean, () -> Unit>>()
        val profile = selectedProfile()
        when (settingsDestination) {
            SettingsDestination.CORES -> {
                // busy is read once, so the lines and buttons agree within one frame.
                val busy = coreManagementBusy()
                coreRepository.catalog.forEach { core ->
                    lines += "${core.name} · ${text(if (coreRepository.isInstalled(core)) R.string.ui_installed else R.string.ui_not_installed)}"
                }
                corePreparationStatus().takeIf { it.isNotBlank() }?.let { lines += it }
                // While busy, the install phase name is shown as is, the first action becomes
                // cancel, and rollback and remove are disabled.
                if (busy) lines += coreInstallProgress().phase.name
                if (busy) actions += Triple(text(R.string.ui_cancel_installation), true, onCancelCoreInstall)
                else actions += Triple(text(R.string.ui_install_mgba), true, onInstallOptionalCore)
                actions += Triple(text(R.string.ui_restore_previous), !busy, onRollbackOptionalCore)
                actions += Triple(text(R.string.ui_remove), !busy, onRemoveOptionalCore)
            }
            SettingsDestination.CONTROLLER -> {
                // Controllers are read from the system on every draw. A device counts only if
                // every gamepad source bit is set.
                val names = InputDevice.getDeviceIds().toList().mapNotNull(InputDevice::getDevice)
                    .filter { it.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD }
                    .map { it.name }
                lines += names.ifEmpty { listOf(text(R.string.ui_no_controller_connected)) }
                actions += Triple(text(R.string.ui_open_controller), true, onOpenControllerSettings)
            }
            SettingsDestination.SAVES -> {
                lines += profile?.title ?: text(R.string.ui_no_games_yet)
                // The save actions use the library selection and are disabled when there is no
                // game.
                val present = profile != null
                actions += Triple(text(R.string.ui_import_saves), present) { onImportSaveRequested(selectedIndex) }
                actions += Triple(text(R.string.ui_export), present) { onExportSaveRequested(selectedIndex) }
                actions += Triple(text(R.string.ui_recover_saves), present) { onRestoreSaveBackupRequested(selectedIndex) }
            }
            SettingsDestination.LANGUAGE -> lines += language.label
            // The theme is read from the store on every draw.
            SettingsDestination.THEME -> lines += AppSettingsStore(context).load().uiTheme.label
            SettingsDestination.REMOVED -> actions += Triple(text(R.string.ui_restore_removed_games), true) { onOpenRemoved(SettingsDestination.REMOVED.ordinal) }
            else -> lines += settingsDestination.title(language)
        }
        // Text rows stack from the top, and the action pills go on the line below the last row.
        var y = SETTINGS_DETAIL_CONTENT_TOP
        for (line in lines) {
            val rect = RectF(SETTINGS_CONTENT_LEFT, y, SETTINGS_CONTENT_RIGHT, y + SETTINGS_DETAIL_ROW_HEIGHT)
            PocketModalComponents.drawRowSurface(canvas, rect, paint, LIGHT_THEME_BACKGROUND, LIGHT_THEME_BORDER, unit = ::homeDp)
            CanvasTextLayout.draw(canvas, line, rect.left + 18f, rect.top + 14f, rect.width() - 36f, 16f, LIGHT_THEME_TEXT, regular, 1)
            y += SETTINGS_DETAIL_ROW_HEIGHT + SETTINGS_DETAIL_ROW_GAP
        }
        // The first action is the main one and sits at the right edge.
        var right = SETTINGS_CONTENT_RIGHT
        for ((title, enabled, action) in actions) {
            val width = pillWidth(title)
            // right still equals the content edge only on the first pass, which is what makes the
            // first action primary.
            button(canvas, RectF(right - width, y + 8f, right, y + 56f), title, primary = right == SETTINGS_CONTENT_RIGHT, enabled = enabled, action = action)
            right -= width + 12f
        }
    }
}
