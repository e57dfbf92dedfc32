package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.hardware.input.InputManager
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melravia.app.ui.FeedbackPresentationPolicy
import com.melravia.app.ui.LibraryLinkedDetailPanel
import com.melravia.app.ui.LibrarySearchPanel
import com.melravia.app.ui.PocketFeedbackView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt

class LibraryDemoRoot(
    context: Context,
    restoredSelectionGameId: String?,
    private val useSingleEngineCarousel: Boolean,
    private val onOpenImport: () -> Unit,
    private val onOpenRemoved: () -> Unit,
    private val onChooseRomFolder: () -> Unit,
    private val onChooseRomFile: () -> Unit,
    private val onReimportRomForGame: (String) -> Unit,
    private val onChooseCoverForGame: (String) -> Unit,
    private val onDownloadCoverForGame: (String) -> Unit,
    private val onImportSaveForGame: (GameEntry) -> Unit,
    private val onExportSaveForGame: (GameEntry) -> Unit,
    private val onRestoreSaveBackupForGame: (GameEntry) -> Unit,
    private val coreRepository: CoreRepository,
    private val coreSelectionStore: CoreSelectionStore,
    private val corePreparationState: () -> String,
    private val coreInstallProgress: () -> CoreInstallProgress,
    private val coreManagementBusy: () -> Boolean,
    private val onInstallOptionalCore: () -> Unit,
    private val onCancelCoreInstall: () -> Unit,
    private val onRollbackOptionalCore: () -> Unit,
    private val onRemoveOptionalCore: () -> Unit,
    private val onOpenControllerSettings: () -> Unit,
    private val initialOnboardingVisible: Boolean,
    private val initialOnboardingStep: Int,
    private val onOnboardingCompleted: (Boolean) -> Unit,
) : FrameLayout(context) {
    /**
     * Null when the input service is unavailable. Any add, remove or change of an input device
     * refreshes the controller status.
     */
    private val inputManager = context.getSystemService(Context.INPUT_SERVICE) as? InputManager
    private val inputDeviceListener =
        object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) = refreshControllerStatus()

            override fun onInputDeviceRemoved(deviceId: Int) = refreshControllerStatus()

            override fun onInputDeviceChanged(deviceId: Int) = refreshControllerStatus()
        }
    private val appSettingsStore = AppSettingsStore(context.applicationContext)
    private var appLanguage = appSettingsStore.load().language
    private val gameLibrary = GameLibrary(context.applicationContext)
    private val lastPlayedGameId = gameLibrary.lastPlayedGameId()
    private var cartridges = readDisplayCartridges()
    private val initialSelectedIndex =
        LibrarySelectionPolicy.initialIndex(
            cartridges.map { it.gameId },
            lastPlayedGameId,
            restoredSelectionGameId,
        )
    /**
     * The custom cover path's hash is masked to a non-negative 31-bit value, so a changed path
     * gives a new revision. For example, a hash of -5 becomes 2147483643. Games without a custom
     * cover get 0.
     */
    private val renderCoverRevisions =
        cartridges.associate { profile ->
            profile.gameId to (profile.realGame?.customCoverPath?.hashCode()?.toLong()?.and(0x7fff_ffffL) ?: 0L)
        }.toMutableMap()
    /**
     * The environment asset is read only on first use and shared by every model view. In
     * single-engine mode nothing in construction touches it.
     */
    private val studioIblBytes: ByteArray by
        lazy {
            context.assets.open("env/default_env_ibl.ktx").use { it.readBytes() }
        }
    /**
     * Separate-view mode keeps three model views. Single-engine mode keeps none here and renders
     * through singleEngineLayer instead.
     */
    private val modelViews: MutableList<CartridgeModelView> =
        if (useSingleEngineCarousel) {
            mutableListOf()
        } else {
            mutableListOf(
                CartridgeModelView(context, studioIblBytes),
                CartridgeModelView(context, studioIblBytes),
                CartridgeModelView(context, studioIblBytes),
            )
        }
    /**
     * Staging is null in single-engine mode. stagingModelView is only touched when
     * useSingleEngineCarousel is false.
     */
    private var stagingModelViewBacking: CartridgeModelView? =
        if (useSingleEngineCarousel) null else CartridgeModelView(context, studioIblBytes)
    private val transitionModelView: CartridgeModelView by
        lazy {
            CartridgeModelView(context, studioIblBytes, transitionMode = true)
        }
    private val initialAssetPreparation = CartridgeInitialAssetPreparation()
    private val cartridgeLoading = TextView(context)
    private val cartridgeFeedback =
        CartridgeLoadingFeedback(
            context = context,
            progressText = cartridgeLoading,
            onRetry = { retryInitialCartridgeAssets() },
        )
    private val libraryContentReadiness = LibraryContentReadiness()
    private val launchPreparationDeadline = LaunchPreparationDeadline()
    /**
     * On first access the slot adds itself to this layout at full size and fully transparent.
     * Because it is added after the overlay, it sits above it.
     */
    private val insertionSlot: CartridgeInsertionSlotView by
        lazy {
            CartridgeInsertionSlotView(context).also { slot ->
                slot.alpha = 0f
                addView(slot, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
    private val returnPresentation = GameReturnPresentation()
    private var awaitingEmulatorReturn = false
    private var overlayLayerVisible = false
    private var firstUiFrameDrawn = false
    private var renderingRequested = false
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private var singleEngineStartupPosted = false
    private var launchAnimator: ValueAnimator? = null
    private val singleEngineStartupRunnable =
        Runnable {
            singleEngineStartupPosted = false
            // Clearing the posted flag before any early return lets the startup be posted again
            // after a rejected attempt.
            if (libraryContentReadiness.hasTimedOut || !CartridgeRenderStartupPolicy.mayCreateHost(
                    renderingRequested,
                    firstUiFrameDrawn,
                    isAttachedToWindow,
                    singleEngineLayer != null,
                )
            ) {
                return@Runnable
            }
            // Before the first launch index is set, a negative pending index is clamped to 0. If
            // no layer can be created, startup stops here.
            val layer = ensureSingleEngineLayer(pendingLaunchIndex.coerceAtLeast(0)) ?: return@Runnable
            layer.startRendering()
            // A launch that reached this point before its animator exists is aligned without
            // animating the detail panel away. The idle float is not started on this path.
            if (slotInsertionExperiment && launchTransitionRunning && !returnTransitionRunning && launchAnimator == null) {
                prepareLaunchAlignment(animateAwayDetail = false)
                return@Runnable
            }
            // While waiting to come back from the emulator, the finish of the return is tied to
            // the layer's next presented frame instead of starting the idle float.
            if (awaitingEmulatorReturn) {
                awaitLibraryReturnFrame { current, ready ->
                    layer.runAfterNextPresentedFrame(
                        beforeDraw = current,
                        afterDraw = ready,
                    )
                }
                return@Runnable
            }
            // The guard keeps repeated startups from restarting the animator and resetting its
            // phase.
            if (!idleFloatAnimator.isStarted) {
                idleFloatAnimator.start()
            }
            updateModelVisibility()
        }
    private val searchEditor = EditText(context)
    private val searchResultsScroll = ScrollView(context)
    private val searchResultsContainer = LinearLayout(context)
    private val searchCloseTarget = View(context)
    private val searchEmptyClearTarget = View(context)
    private val linkedDetailDelegate: Lazy<LibraryLinkedDetailPanel> = lazy { createLinkedDetailDelegate(context, this) }
    private val appearanceStore = CartridgeAppearanceStore(context.applicationContext)
    private val mimiGesture = MimiGesture()
    /**
     * Color and material overrides are copied into mutable maps keyed by game id, so later picks
     * can update them without reloading the store.
     */
    private val shellColorOverrides =
        appearanceStore.snapshot().mapValues { (_, appearance) ->
            appearance.color
        }.toMutableMap()
    private val shellMaterialOverrides =
        appearanceStore.snapshot().mapValues { (_, appearance) ->
            appearance.material
        }.toMutableMap()
    /**
     * The spec reads the overrides and cover revision at build time. Missing entries fall back to
     * revision 0 and the ORIGINAL_GRAIN material.
     */
    private val renderSpecCache =
        CartridgeRenderSpecCache<DemoCartridgeProfile> { profile ->
            CartridgeRenderSpec(
                gameId = profile.gameId,
                modelAsset = "models/melravia-gba-cartridge-production.glb",
                coverAsset = profile.coverAsset ?: "embedded",
                customCoverPath = profile.realGame?.customCoverPath,
                coverRevision = renderCoverRevisions[profile.gameId] ?: 0L,
                shellColor = shellColorOverrides[profile.gameId],
                shellMaterial = shellMaterialOverrides[profile.gameId] ?: CartridgeShellMaterial.ORIGINAL_GRAIN,
            )
        }
    private val overlay: LibraryOverlayView
    private var emptyLibraryTilt: CartridgeTiltController? = null
    private var appliedIndex = -1
    private var selectedDemoIndex = 0
    private var carouselVisible = false
    private var carouselProgress = 0f
    private var carouselMotion = 0f
    private var linkedDetailProgress = 0f
    private var launchTransitionRunning = false
    private var launchHostForeground = false
    private var launchFeedback: UiFeedbackOperation? = null
    private var launchAfterDetailClose: (() -> Unit)? = null
    private var detailFeedback: UiFeedbackOperation? = null
    private var pendingLaunchIndex = 0
    private var pendingLaunchTitle = ""
    private var pendingLaunchCoreId = "mgba"
    private var detailPreviewVisible = false
    private var rearRevealProgress = 1f
    private var rearRevealDirection = 0f
    private var rearRevealReady = true
    private var returnTransitionRunning = false
    private var searchLayoutScale = 1f
    private var syncingSearchEditor = false
    private var nativeSearchPanel: LibrarySearchPanel? = null
    private var searchResultViewSignature: List<Pair<Int, String>> = emptyList()
    private val straightenInterpolator = PathInterpolator(0.18f, 0f, 0.08f, 1f)
    private val rushInterpolator = PathInterpolator(0.16f, 0f, 0.08f, 1f)
    private val returnTravelInterpolator = PathInterpolator(0.18f, 0.72f, 0.20f, 1f)
    private val returnLandingInterpolator = PathInterpolator(0.20f, 0f, 0.10f, 1f)

    private var idleFloatPhase = 0f

    /**
     * The phase runs linearly from 0 to 2π every 3.2 s and repeats forever, so a periodic float
     * wraps without a jump at the loop point.
     */
    private val idleFloatAnimator = ValueAnimator.ofFloat(0f, (PI * 2f).toFloat()).apply {
        duration = 3_200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            idleFloatPhase = it.animatedValue as Float
            // Updates are skipped while the carousel is hidden, or while the overlay covers it
            // without a detail preview.
            if (!carouselVisible || overlayLayerVisible && !detailPreviewVisible) return@addUpdateListener
            // While a swipe is in progress or settling, the full carousel transform is reapplied
            // so the idle float does not overwrite the swipe pose. Only near rest (|progress| ≤
            // 0.008 and |motion| ≤ 0.035) is the idle float alone applied.
            if (abs(carouselProgress) > 0.008f || abs(carouselMotion) > 0.035f) {
                applyCarouselTransforms(carouselProgress, carouselMotion)
            } else {
                applyIdleFloatTransform()
            }
        }
    }

    init {
        // Clipping is disabled so children can draw outside their own bounds.
        setBackgroundColor(LIGHT_THEME_BACKGROUND)
        clipChildren = false
        clipToPadding = false
        if (!useSingleEngineCarousel) {
            // Model views are added before the overlay, so they are drawn beneath it.
            modelViews.forEach { view ->
                addView(
                    view,
                    LayoutParams(1, 1),
                )
            }
            // Staging starts transparent but VISIBLE, so it stays in the hierarchy ready to be
            // revealed.
            stagingModelView.apply {
                alpha = 0f
                visibility = VISIBLE
            }
            addView(stagingModelView, LayoutParams(1, 1))
            // Reading the lazy property here forces the transition view to be built during
            // construction in separate-view mode.
            transitionModelView
        }
        overlay = LibraryOverlayView(
            context = context,
            mimiGesture = mimiGesture,
            shellColorFor = { gameId -> shellColorOverrides[gameId] ?: DEFAULT_CARTRIDGE_SHELL_COLOR },
            cartridges = cartridges,
            initialSelectedIndex = initialSelectedIndex,
            onSelectionChanged = { index ->
                selectedDemoIndex = index
                finishMaterialFlip()
                applyCarouselAssets(index, false)
                refreshLinkedDetail()
            },
            onCarouselProgress = { progress, motion ->
                carouselProgress = progress
                carouselMotion = motion
                applyCarouselTransforms(progress, motion)
            },
            onInputGateChanged = { gated ->
                linkedDetail.setAcceptsInput(!gated && detailPreviewVisible && linkedDetailProgress >= 0.98f)
                if (gated && detailPreviewVisible) linkedDetail.endEditing()
                if (!useSingleEngineCarousel) {
                    // While input is gated, model views keep rendering even when transparent.
                    modelViews.forEach {
                        it.setRenderWhenTransparent(gated)
                        it.setRenderPriority(priority = false, render = gated)
                    }
                    // Staging renders while transparent only during an active rear reveal, that
                    // is, when the direction is non-zero.
                    stagingModelView.setRenderWhenTransparent(gated && rearRevealDirection != 0f)
                    stagingModelView.setRenderPriority(priority = false, render = gated)
                }
                if (!gated) {
                    if (detailPreviewVisible) {
                        applyDetailPreviewTransform()
                    } else {
                        applyCarouselTransforms(carouselProgress, carouselMotion)
                    }
                }
            },
            onOverlayModeChanged = { mode ->
                setCarouselVisible(mode == LibraryOverlayView.Mode.CAROUSEL)
            },
            onLaunch = { index, title, selectable, restoredFilterIndex ->
                launchFeedback =
                    cartridges.getOrNull(index)?.gameId?.let { gameId ->
                        UiFeedback.find(context)?.reserveLaunch(gameId)
                    }
                if (detailPreviewVisible && linkedDetailProgress > 0f) {
                    // If the detail panel is open or partly open, the launch waits until it has
                    // closed. The launch feedback is reserved before either path.
                    launchAfterDetailClose = {
                        launchDemoAfterDetailClose(index, title, selectable, restoredFilterIndex)
                    }
                    overlay.beginLaunchTransition()
                } else {
                    openDemoEmulator(index, title, selectable, restoredFilterIndex)
                }
            },
            onCartridgeDetailChanged = { overlayVisible, detailVisible, index ->
                if (!detailVisible) {
                    finishMaterialFlip()
                }
                val crossedDetailBoundary = detailPreviewVisible != detailVisible
                if (crossedDetailBoundary) {
                    // The previous detail feedback is cancelled each time the visible state flips,
                    // so at most one reservation is outstanding.
                    UiFeedback.find(context)?.cancel(detailFeedback)
                    detailFeedback =
                        if (detailVisible) {
                            UiFeedback.find(context)?.reserveAction(
                                UiFeedbackEvent.DETAIL_OPEN,
                                cartridges.getOrNull(index)?.gameId,
                            )
                        } else {
                            null
                        }
                }
                overlayLayerVisible = overlayVisible
                detailPreviewVisible = detailVisible
                syncBackgroundTiltSource()
                if (crossedDetailBoundary || detailVisible) {
                    // The animation is restarted on every change while the detail is visible, not
                    // just when the boundary is crossed.
                    animateLinkedDetail(detailVisible)
                }
                updateModelVisibility()
                if (!overlayVisible) {
                    (context as? LibraryDemoActivity)?.requestSaveFailureNoticeCheck()
                }
            },
            onTitleEditCommitted = { index, rawTitle ->
                persistDetailTitle(index, rawTitle, true)
                refreshLinkedDetail()
            },
            onShellColorPicked = { index, color ->
                applyShellColorSelection(index, color)
            },
            onShellMaterialPicked = { index, material ->
                applyShellMaterialSelection(index, material)
            },
            appearanceFor = appearanceStore::appearanceFor,
            onDeleteRequested = { index, title ->
                showDeleteConfirmation(index, title)
            },
            onCartridgeOrderCommitted = { draggedGameId, targetGameId ->
                runCatching {
                    // A failure in either the move or the refresh is reported through
                    // wallEditFailed.
                    gameLibrary.moveInDisplayOrder(draggedGameId, targetGameId)
                    refreshWallLibrary()
                }.onFailure { wallEditFailed() }
            },
            onCartridgeRemoveRequested = { gameId ->
                runCatching {
                    gameLibrary.removeFromLibrary(gameId)
                    refreshWallLibrary()
                }.onFailure { wallEditFailed() }
            },
            onOpenImport = onOpenImport,
            onChooseRomFolder = onChooseRomFolder,
            onChooseRomFile = onChooseRomFile,
            onReimportGameRequested = onReimportRomForGame,
            onChooseCoverRequested = { index ->
                val game = cartridges.getOrNull(index)?.realGame
                if (game == null) {
                    PocketFeedbackView.show(
                        context,
                        UiStrings.get(context, R.string.ui_add_a_game_before_changing_its_cover),
                        FeedbackPresentationPolicy.statusTone(
                            UiStrings.get(context, R.string.ui_add_a_game_before_changing_its_cover),
                        ),
                    )
                } else {
                    onChooseCoverForGame(game.id)
                }
            },
            onDownloadCoverRequested = { index ->
                val game = cartridges.getOrNull(index)?.realGame
                if (game == null) {
                    PocketFeedbackView.show(
                        context,
                        UiStrings.get(context, R.string.ui_add_a_game_before_finding_its_cover),
                        FeedbackPresentationPolicy.statusTone(
                            UiStrings.get(context, R.string.ui_add_a_game_before_finding_its_cover),
                        ),
                    )
                } else {
                    onDownloadCoverForGame(game.id)
                }
            },
            onImportSaveRequested = { index ->
                val game = cartridges.getOrNull(index)?.realGame
                if (game != null) {
                    onImportSaveForGame(game)
                } else {
                    PocketFeedbackView.show(
                        context,
                        UiStrings.get(context, R.string.ui_add_a_game_before_importing_saves),
                        FeedbackPresentationPolicy.statusTone(
                            UiStrings.get(context, R.string.ui_add_a_game_before_importing_saves),
                        ),
                    )
                }
            },
            onExportSaveRequested = { index ->
                val game = cartridges.getOrNull(index)?.realGame
                if (game != null) {
                    onExportSaveForGame(game)
                } else {
                    PocketFeedbackView.show(
                        context,
                        UiStrings.get(context, R.string.ui_add_a_game_before_exporting_saves),
                        FeedbackPresentationPolicy.statusTone(
                            UiStrings.get(context, R.string.ui_add_a_game_before_exporting_saves),
                        ),
                    )
                }
            },
            onRestoreSaveBackupRequested = { index ->
                val game = cartridges.getOrNull(index)?.realGame
                if (game != null) {
                    onRestoreSaveBackupForGame(game)
                } else {
                    PocketFeedbackView.show(
                        context,
                        UiStrings.get(context, R.string.ui_add_a_game_before_recovering_saves),
                        FeedbackPresentationPolicy.statusTone(
                            UiStrings.get(context, R.string.ui_add_a_game_before_recovering_saves),
                        ),
                    )
                }
            },
            coreRepository = coreRepository,
            coreIdFor = { game -> coreSelectionStore.resolvedCoreId(game) },
            corePreparationStatus = corePreparationState,
            coreInstallProgress = coreInstallProgress,
            coreManagementBusy = coreManagementBusy,
            onInstallOptionalCore = onInstallOptionalCore,
            onCancelCoreInstall = onCancelCoreInstall,
            onRollbackOptionalCore = onRollbackOptionalCore,
            onRemoveOptionalCore = onRemoveOptionalCore,
            onOpenControllerSettings = onOpenControllerSettings,
            onboardingActive = initialOnboardingVisible,
            initialOnboardingStep = initialOnboardingStep,
            onOnboardingCompleted = onOnboardingCompleted,
            onOpenRemoved = { indexFromBottom ->
                if (indexFromBottom == 11) {
                    onOpenRemoved()
                } else {
                    overlay.openSettingsDetail(indexFromBottom)
                }
            },
            onSearchRequested = { visible -> setSearchEditorVisible(visible) },
            onSearchQueryChanged = { query ->
                syncSearchEditor(query)
                updateSearchInteractionViews()
                nativeSearchPanel?.refresh()
            },
        )
        // The callback reads emptyLibraryTilt itself, so a call that arrives before this
        // assignment finishes is ignored.
        emptyLibraryTilt = CartridgeTiltController(this) {
            emptyLibraryTilt?.let { overlay.updateCartridgeParallax(it.yaw, it.pitch) }
        }
        // In single-engine mode the overlay is drawn without an offscreen layer.
        if (useSingleEngineCarousel) {
            overlay.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        addView(
            overlay,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // TextView has no addView, so the addView inside this block resolves to the root layout.
        // The loading feedback is therefore centered over the whole library, not nested in the
        // text.
        cartridgeLoading.apply {
            text = UiStrings.get(context, R.string.ui_preparing_cartridges)
            textSize = 16f
            typeface = resources.getFont(R.font.alibaba_puhuiti_3_55_regular)
            gravity = Gravity.CENTER
            // The padding is 10 dp converted to pixels, for example 30 px at density 3.0.
            val pad = (10 * resources.displayMetrics.density).roundToInt()
            setPadding(0, pad, 0, pad)
            setTextColor(GameTransitionPalette.from(context).text)
            visibility = GONE
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
            // Display-only text shown inside the CartridgeLoadingFeedback wrapper.
            isClickable = false
            isFocusable = false
            addView(
                cartridgeFeedback,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
            )
        }
        searchResultsContainer.orientation = LinearLayout.VERTICAL
        searchResultsScroll.visibility = View.GONE
        searchResultsScroll.isFillViewport = false
        searchResultsScroll.clipToPadding = false
        searchResultsScroll.overScrollMode = View.OVER_SCROLL_NEVER
        searchResultsScroll.setBackgroundColor(Color.TRANSPARENT)
        searchResultsScroll.addView(searchResultsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        searchResultsScroll.setOnScrollChangeListener { _, _, _, _, _ ->
        }
        addView(searchResultsScroll, LayoutParams(1, 1))
        searchCloseTarget.apply {
            visibility = View.GONE
            isClickable = true
            isFocusable = true
            contentDescription = localizeUiText(UiStrings.get(context, R.string.ui_close_search), appLanguage)
            background = searchFocusDrawable(28f)
            UiFeedback.configure(this)
            setOnClickListener {
                setSearchEditorVisible(false)
            }
        }
        addView(searchCloseTarget, LayoutParams(1, 1))
        searchEmptyClearTarget.apply {
            visibility = View.GONE
            isClickable = true
            isFocusable = true
            contentDescription = localizeUiText(UiStrings.get(context, R.string.ui_clear_search), appLanguage)
            background = searchFocusDrawable(16f)
            UiFeedback.configure(this)
            // The editor text and the overlay query are both cleared before the editor is hidden.
            setOnClickListener {
                syncSearchEditor("")
                syncSearchEditor("")
                overlay.setQuery("")
                setSearchEditorVisible(false)
            }
        }
        addView(searchEmptyClearTarget, LayoutParams(1, 1))
        searchEditor.apply {
            visibility = View.GONE
            setSingleLine(true)
            inputType = EditorInfo.TYPE_CLASS_TEXT
            // "Done" action without the fullscreen extract UI.
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            setTextColor(LIGHT_THEME_TEXT)
            setHintTextColor(LIGHT_THEME_HINT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = resources.getFont(R.font.alibaba_puhuiti_3_55_regular)
            hint = localizeUiText(UiStrings.get(context, R.string.ui_name_pinyin_or_english_title), appLanguage)
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            contentDescription = localizeUiText(UiStrings.get(context, R.string.ui_search_games), appLanguage)
            setBackgroundColor(Color.TRANSPARENT)
            // Focus changes caused by a programmatic text sync are ignored, so syncing never opens
            // or closes the keyboard.
            onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (syncingSearchEditor) {
                    return@OnFocusChangeListener
                }
                if (hasFocus) {
                    updateSearchInteractionViews()
                    // The keyboard is shown on a later frame, after the focus change has settled.
                    post { showKeyboard() }
                } else {
                    hideKeyboard()
                    updateSearchInteractionViews()
                }
            }
            // Only a press that lands before the end padding requests focus, so touches in the end
            // padding do not focus the field.
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN &&
                    event.x < width - paddingEnd.toFloat()
                ) {
                    requestFocus()
                }
                // Never consumed, so the EditText keeps its own touch handling.
                false
            }
            addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) = Unit
                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                        // Programmatic syncs are not echoed back, which keeps the overlay query
                        // from being set twice or looping.
                        if (!syncingSearchEditor) overlay.setQuery(s?.toString().orEmpty())
                    }
                    override fun afterTextChanged(s: Editable?) = Unit
                },
            )
            // Search, Done, or a hardware Enter press all submit. Only the key-down counts, so the
            // matching key-up does not submit a second time.
            setOnEditorActionListener { _, actionId, event ->
                val submitPressed =
                    event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || submitPressed) {
                    setSearchEditorVisible(false)
                    true
                } else {
                    false
                }
            }
        }
        addView(searchEditor, LayoutParams(1, 1))
        // The selection index must be set before the assets are applied, and both must happen
        // before the carousel is made visible.
        selectedDemoIndex = initialSelectedIndex
        applyCarouselAssets(selectedDemoIndex)
        setCarouselVisible(true)
        launchHostForeground = true
    }

    private companion object
}
