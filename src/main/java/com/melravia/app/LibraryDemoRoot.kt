package com.melravia.app

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.hardware.input.InputManager
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melravia.app.ui.LibraryLinkedDetailPanel
import com.melravia.app.ui.LibrarySearchPanel
import kotlin.math.PI

/**
 * Root view of the library home screen. It keeps the state for the cartridge carousel,
 * the launch and return transitions, the search panel, the linked detail panel and the
 * callbacks and services the screen uses.
 */
@SuppressLint("ViewConstructor")
class LibraryDemoRoot(
    startupGameId: String?,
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
) : FrameLayout(ThemedAppContext) {
    private lateinit var alignmentCover: FrameLayout
    private var awaitingEmulatorReturn = false
    private var backgroundMotionEnabled = false
    private var carouselMotion = 0f
    private var carouselProgress = 0f
    private var carouselVisible = false
    private var cartridgeContentReady = false
    private var cartridgeReadyGeneration = 0
    private var cartridgeReadyWatching = false
    private lateinit var detailFeedback: UiFeedbackOperation
    private var detailPreviewVisible = false
    private var emulatorDispatched = false
    private var firstUiFrameDrawn = false
    private lateinit var handoffCover: FrameLayout
    private var idleFloatPhase = 0f
    private var inputDeviceListenerRegistered = false
    private var insertionLoading = CartridgeInsertionWaitingView(ThemedAppContext, materialsPreloaded = true)
    private var launchAfterDetailClose: (() -> Unit)? = null
    private var launchAlignmentGeneration = 0
    private var launchAnimator: ValueAnimator? = null
    private lateinit var launchCancelButton: GameTransitionLoadingView
    private var launchDispatching = false
    private var launchFailureDialog: Dialog? = null
    private lateinit var launchFeedback: UiFeedbackOperation
    private var launchPreparationTimeout: Runnable? = null
    private var launchProgress = 0f
    private var launchReadGeneration = 0
    private var launchReadResult: Result<ByteArray>? = null
    private var launchStartFloatY = 0f
    private var launchTransitionRunning = false
    private var libraryContentRequest: Long? = null
    private var libraryContentTimeout: Runnable? = null
    private var linkedDetailAnimator: ValueAnimator? = null
    private var linkedDetailProgress = 0f
    private var materialFlipAnimator: ValueAnimator? = null
    private var materialFlipYaw = 0f
    private lateinit var nativeSearchPanel: LibrarySearchPanel
    private var normalRenderersActive = false
    private var overlayLayerVisible = false
    private var pendingLaunchFromStart = false
    private var pendingLaunchIndex = 0
    private var pendingLaunchSaveIndex = 0
    private var pendingMaterialFlip: Pair<Int, CartridgeShellMaterial>? = null
    private var rearRevealDirection = 0f
    private var rearRevealProfile: DemoCartridgeProfile? = null
    private var renderingRequested = false
    private var returnFrameFailed = false
    private var returnFrameTimeout: Runnable? = null
    private var returnHandoffCommitted = false
    private var returnProgress = 0f
    private var returnTransitionRunning = false
    private lateinit var singleEngineLayer: SingleEngineCartridgeLayer
    private var singleEngineStartupPosted = false
    private var stopCoverObservation: (() -> Unit)? = null
    private var syncingSearchEditor = false

    private val inputManager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    private val inputDeviceListener =
        object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) {
            }

            override fun onInputDeviceRemoved(deviceId: Int) {
            }

            override fun onInputDeviceChanged(deviceId: Int) {
            }
        }
    private val appSettingsStore = AppSettingsStore(context)
    private lateinit var appLanguage: UiLanguage
    private val gameLibrary = GameLibrary(context)
    /**
     * Read once, when the view is built.
     */
    private val lastPlayedGameId = LibraryLastPlayedGameId(context).value()
    private var cartridges =
        gameLibrary.list().map { entry ->
            DemoCartridgeProfile(
                title = entry.title,
                subtitle = entry.platform,
                colorHex = entry.colorHex,
                romEntryIndex = entry.romEntryId?.toIntOrNull(),
                gameEntryId = entry.id,
                placeholderLabel = entry.platformCode,
                shellBodyHex = entry.colorHex,
            )
        }
    /**
     * Picks the startup game if it is in the library, else the last played game, else 0. A missing
     * id gives -1, which the takeIf turns into null so the next choice applies. An empty library
     * still yields 0.
     */
    private val initialSelectedIndex =
        startupGameId
            ?.let { requestedId -> cartridges.indexOfFirst { cartridge -> cartridge.gameEntryId == requestedId } }
            ?.takeIf { index -> index >= 0 }
            ?: lastPlayedGameId
                ?.let { id -> cartridges.indexOfFirst { cartridge -> cartridge.gameEntryId == id } }
                ?.takeIf { index -> index >= 0 }
            ?: 0

    /**
     * Reads the library a second time. If two entries share an id, toMap keeps the last one's
     * cover timestamp.
     */
    private val renderCoverRevisions =
        gameLibrary.list().map { entry -> entry.id to entry.coverArtUpdatedAtEpochMillis }.toMap()

    private val studioIblBytes by lazy { CartridgeEnvironmentAssets.studioIbl(context) }

    /**
     * One view per cartridge, in the same order, so an index into cartridges also picks its view.
     */
    private val modelViews = cartridges.map { cartridge ->
        CartridgeModelView(context).also(CartridgeModelView::prepareUnalignedInsertion)
    }
    private var stagingModelViewBacking: CartridgeModelView? = null
    private val transitionModelView by lazy { CartridgeModelView(context) }

    private val initialAssetPreparation = CartridgeInitialAssetPreparation(context, rendererReady = false) { }
    private val cartridgeLoading = TextView(ThemedAppContext)
    private val cartridgeFeedback =
        CartridgeLoadingFeedback(
            foreground = { launchHostForeground },
            cartridgeVisible = { carouselVisible },
            splashVisible = { initialAssetPreparation.active },
            showLoading = {
                cartridgeLoading.visibility = View.VISIBLE
                cartridgeLoading.bringToFront()
            },
            hideLoading = { cartridgeLoading.visibility = View.GONE },
            showInlineRetry = { state ->
                initialAssetPreparation.showInlineRetry(
                    state = state,
                    onRetry = {
                        if (!retryOptionalCartridgeMaterials()) {
                            showCartridgeView(false)
                        }
                    },
                )
            },
            hideInlineRetry = { initialAssetPreparation.hideInlineRetry() },
            retryState = {
                initialAssetPreparation.failedInlineRetry()?.let { retry ->
                    CartridgeLoadingFeedback.CARTRIDGE_FAILED.takeIf { retry.kind == StartupSplashKind.CARTRIDGE_OPTIONAL }
                        ?: CartridgeLoadingFeedback.VIEW_NOT_READY
                }
            },
        )
    private val libraryContentReadiness =
        LibraryContentReadiness(
            requestContent = { requestId ->
                libraryContentRequest = requestId
                libraryContentTimeout = Runnable {
                    // A newer request replaces libraryContentTimeout without removing the older
                    // runnable, so each one checks that its own id is still current; a stale
                    // timeout does nothing.
                    if (libraryContentRequest == requestId) {
                        libraryContentRequest = null
                        cartridgeFeedback.onLibraryChromeUnavailable(keepSplashForColdStart = true)
                    }
                }
                postDelayed(libraryContentTimeout, LIBRARY_CONTENT_TIMEOUT_MS + LIBRARY_LAYOUT_MARGIN_MS)
            },
            cancelContentTimeout = {
                libraryContentRequest = null
                removeCallbacks(libraryContentTimeout)
            },
        )

    private val launchPreparationDeadline =
        LaunchPreparationDeadline(
            scheduleTimeout = { statusToken ->
                launchPreparationTimeout = Runnable {
                    // Fails the launch only if the same attempt (same status token) is still
                    // waiting from start and nothing has been dispatched or started animating; a
                    // later attempt or a launch already under way is left alone.
                    if (pendingLaunchFromStart && launchFeedback.statusToken == statusToken &&
                        !emulatorDispatched && !launchTransitionRunning
                    ) {
                        prepareLaunchFailure(Throwable(context.getString(R.string.cartridge_prepare_timeout)))
                    }
                }
                postDelayed(launchPreparationTimeout, launchFeedback.timeoutMillis)
            },
            cancelTimeout = { removeCallbacks(launchPreparationTimeout) },
        )

    private val insertionSlot by lazy {
        // Starts gone and fully transparent until shown.
        insertionLoading.apply {
            visibility = View.GONE
            alpha = 0f
            // Redraws after layout only while the slot can be seen, that is while it is not gone
            // or not fully transparent.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (insertionLoading.visibility != View.GONE || insertionLoading.alpha != 0f) {
                    invalidate()
                }
            }
        }
    }

    private val returnPresentation =
        GameReturnPresentation(
            outgoing = { SingleEngineCartridgeLayer.StagedPresentation(stopCoverObservation, singleEngineLayer) },
            release = { singleEngineLayer.releaseStagedReturnLanding() },
            markDrawComplete = { complete ->
                if (returnTransitionRunning) {
                    // The result is stored before the timeout runnable runs, so that runnable sees
                    // whether the frame was complete; running it here ends the wait at once.
                    // Completions after the return transition has stopped are ignored.
                    returnFrameFailed = !complete
                    returnFrameTimeout?.run()
                    singleEngineLayer.prepareReturnLanding()
                }
            },
            markSegmentStarted = { singleEngineLayer.beginImmediateReturnLanding() },
            prepareSnapshot = { singleEngineLayer.prepareReturnSnapshot() },
            prepareCover = { singleEngineLayer.prepareCoverCleanupResume() },
        )

    private val singleEngineStartupRunnable =
        Runnable {
            // Cleared first so the runnable can be posted again. It selects appliedIndex as it is
            // when it runs, not when posted, and only once normal renderers are active.
            singleEngineStartupPosted = false
            if (normalRenderersActive) {
                singleEngineLayer.selectCartridgeIfSafe(appliedIndex)
            }
        }

    private val searchEditor =
        EditText(ThemedAppContext).apply {
            contentDescription = "Search games"
            hint = "Search your library"
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine(true)
            setTextColor(color(R.color.ds_text_primary))
            setHintTextColor(color(R.color.ds_text_secondary))
            textSize = 16f
            typeface = android.graphics.Typeface.create(
                "sans-serif-medium",
                android.graphics.Typeface.NORMAL,
            )
            setPadding(dimens(18), 0, dimens(18), 0)
            background = GradientDrawable().apply {
                // 0xB8 is 184 of 255, about 72% opacity; the stroke's 0x32 is about 20%.
                setColor(color(R.color.ds_black).withAlpha(0xB8))
                cornerRadius = SEARCH_INPUT_RADIUS_DP.dpF(context)
                setStroke(1.dp, GoldAccent.withAlpha(0x32))
            }
        }

    // Declared before the scroll view, which wraps it.
    private val searchResultsContainer =
        LinearLayout(ThemedAppContext).apply {
            orientation = LinearLayout.VERTICAL
        }

    private val searchResultsScroll =
        ScrollView(ThemedAppContext).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            elevation = 12.dpF(context)
            background = GradientDrawable().apply {
                // 218 of 255 is about 85% opacity.
                setColor(SearchOverlayScrim.withAlpha(218))
                cornerRadius = SEARCH_PANEL_RADIUS_DP.dpF(context)
                setStroke(1.dp, GoldAccent.withAlpha(0x22))
            }
            visibility = View.GONE
            addView(
                searchResultsContainer,
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
        }

    private val searchCloseTarget =
        VisualFeedback.target(ThemedAppContext) {
            // Closing sends a back key down through this view's own dispatch, so it takes the same
            // path as the back button.
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        }.also { target ->
            target.contentDescription = "Close search"
            target.visibility = View.GONE
        }

    private val searchEmptyClearTarget =
        VisualFeedback.target(ThemedAppContext) {
            searchEditor.setText("")
            // Results are refreshed explicitly after clearing the text.
            updateNativeSearchResults()
        }.also { target ->
            target.contentDescription = "Clear search"
            target.visibility = View.GONE
        }

    /**
     * Kept as a Lazy so isInitialized can be checked without creating the panel.
     */
    private val linkedDetailDelegate = lazy { LibraryLinkedDetailPanel(context) }
    private val appearanceStore = CartridgeAppearanceStore(context)
    private val mimiGesture = MimiGesture(context)
    private val shellColorOverrides = mutableMapOf<String, Int>()
    private val shellMaterialOverrides = mutableMapOf<String, CartridgeShellMaterial>()
    private val renderSpecCache = CartridgeRenderSpecCache<DemoCartridgeProfile>()
    /**
     * Must stay below initialSelectedIndex, since properties initialize in declaration order.
     */
    private var appliedIndex = initialSelectedIndex
    private var rearRevealProgress = 0f
    private var rearRevealReady = false
    private var pendingLaunchTitle: String? = null
    private var pendingLaunchCoreId: String? = null
    private var searchLayoutScale = 1f
    private var searchResultViewSignature: List<Pair<Int, String>> = emptyList()
    /**
     * Cubic Bézier easing: this one starts fast and settles slowly.
     */
    private val straightenInterpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
    /**
     * Starts slowly and speeds up to the end.
     */
    private val rushInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)
    private val returnTravelInterpolator = PathInterpolator(0.3f, 0f, 0.1f, 1f)
    /**
     * Overshoots early and then settles at the end value.
     */
    private val returnLandingInterpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)

    private val idleFloatAnimator: ValueAnimator =
        ValueAnimator.ofFloat(0f, (PI * 2.0).toFloat()).apply {
            duration = IDLE_FLOAT_PERIOD_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = null
            addUpdateListener {
                idleFloatPhase = it.animatedValue as Float
            }
        }

    private val overlay = LibraryOverlayView(context)
    private var emptyLibraryTilt: CartridgeTiltController? = null
    private var selectedDemoIndex = 0
    private var launchHostForeground = false

    private companion object {
        const val SINGLE_ENGINE_STARTUP_DELAY_MS = 250L
    }
}
