/*
 * Runs the library home screen: a frame that stacks a 3D cartridge carousel under a 2D overlay,
 * adds search controls and a linked detail panel, and drives the launch into the emulator and the
 * return from it. Overlay callbacks change selection, detail and visibility flags, and
 * applyCarouselTransforms turns those flags into poses. The poses go either to three
 * CartridgeModelView surfaces plus a staging view or to one SingleEngineCartridgeLayer, chosen
 * once by useSingleEngineCarousel. A launch reads the ROM on a worker thread while an animator
 * plays, then completeLaunchWhenReady captures a handoff cover and starts EmulatorActivity.
 * Generation counters make late posts from superseded reads, alignments and watches do nothing.
 */
package com.melravia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.hardware.input.InputManager
import android.net.Uri
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melravia.app.ui.FeedbackPresentationPolicy
import com.melravia.app.ui.FeedbackTone
import com.melravia.app.ui.LibraryLinkedDetailPanel
import com.melravia.app.ui.LibrarySearchPanel
import com.melravia.app.ui.PocketFeedbackView
import com.melravia.app.ui.SettingsDestination
import kotlin.Pair
import kotlin.collections.chunked
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

// Search layout is designed on a 1280x720 canvas that is scaled to fit the view.
private const val SEARCH_SCREEN_W = 1280f
private const val SEARCH_SCREEN_H = 720f
/**
 * Search box edges in design units on the 1280x720 canvas. layoutSearchEditor adds the letterbox
 * inset and the overlay's vertical offset, then multiplies by the fit scale.
 */
private const val SEARCH_LEFT = 168f
private const val SEARCH_BOX_TOP = 112f
private const val SEARCH_BOX_RIGHT = 1112f
private const val SEARCH_BOX_BOTTOM = 170f

/**
 * Root view of the library home screen. It keeps the state for the cartridge carousel,
 * the launch and return transitions, the search panel, the linked detail panel and the
 * callbacks and services the screen uses.
 */
@SuppressLint("ViewConstructor")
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
     * Cover laid over the window while a launch alignment is measured. removeAlignmentCover takes
     * it away and puts the capture surface back on top.
     */
    private var alignmentCover: FrameLayout? = null
    /**
     * Set when the launch animator ends or a pending launch is cancelled. Cleared only when the
     * return animation finishes or startRendering does a full reset. While it is set, the library
     * waits for the ROM read, the emulator dispatch or the first frame after coming back.
     */
    private var awaitingEmulatorReturn = false
    private var backgroundMotionEnabled = false
    private var carouselMotion = 0f
    private var carouselProgress = 0f
    private var carouselVisible = false
    private var cartridgeContentReady = false
    /**
     * Bumped whenever a ready-frame watch is abandoned. A runAfterNextVisibleLibraryFrame callback
     * from an older watch then fails its generation check and cannot mark content ready.
     */
    private var cartridgeReadyGeneration = 0
    private var cartridgeReadyWatching = false
    private var detailFeedback: UiFeedbackOperation? = null
    private var detailPreviewVisible = false
    /**
     * True once the ROM bytes are handed off and EmulatorActivity is started. cancelPendingLaunch
     * refuses to act after this point, and onLayout uses it to choose between launch and return
     * frames.
     */
    private var emulatorDispatched = false
    private var firstUiFrameDrawn = false
    private var handoffCover: FrameLayout? = null
    private var idleFloatPhase = 0f
    private var inputDeviceListenerRegistered = false
    private var insertionLoading: CartridgeInsertionWaitingView? = null
    /**
     * Launch held back until the linked detail close animation ends. animateLinkedDetail runs it
     * once and clears it. Detaching drops it so a late close cannot start a launch.
     */
    private var launchAfterDetailClose: (() -> Unit)? = null
    /**
     * Each prepareLaunchAlignment takes a new value. stopRendering and cancelPendingLaunch bump it
     * too, so any capture or frame callback from an earlier alignment chain fails
     * prepareLaunchAlignmentActive.
     */
    private var launchAlignmentGeneration = 0
    private var launchAnimator: ValueAnimator? = null
    private var launchCancelButton: GameTransitionLoadingView? = null
    private var launchDispatching = false
    private var launchFailureDialog: Dialog? = null
    private var launchFeedback: UiFeedbackOperation? = null
    private var launchPreparationTimeout: Runnable? = null
    private var launchProgress = 0f
    /**
     * Identifies the current ROM read. It is bumped on each new read, on dispatch, on cancel and
     * on release. Worker results, the 15-second timeout and capture callbacks that carry an older
     * value are then ignored.
     */
    private var launchReadGeneration = 0
    /**
     * Null while the read is in flight. The worker result and the timeout failure both write only
     * when this is still null, so whichever arrives first is kept.
     */
    private var launchReadResult: Result<ByteArray>? = null
    /**
     * Idle-float offset captured when the launch starts, in design units. Launch frames start the
     * cartridge here and blend it out as settle reaches 1, so the cartridge does not jump.
     */
    private var launchStartFloatY = 0f
    private var launchTransitionRunning = false
    /**
     * Token of the pending library-content deadline. ensureSingleEngineLayer reports the host as
     * ready against it, and cancelLibraryContentTimeout clears it.
     */
    private var libraryContentRequest: Long? = null
    private var libraryContentTimeout: Runnable? = null
    private var linkedDetailAnimator: ValueAnimator? = null
    private var linkedDetailProgress = 0f
    private var materialFlipAnimator: ValueAnimator? = null
    private var materialFlipYaw = 0f
    private var nativeSearchPanel: LibrarySearchPanel? = null
    private var normalRenderersActive = false
    private var overlayLayerVisible = false
    private var pendingLaunchFromStart = false
    private var pendingLaunchIndex = 0
    private var pendingLaunchSaveIndex = 0
    /**
     * When present, finishMaterialFlip applies this index and material at once after it cancels
     * the flip animator.
     */
    private var pendingMaterialFlip: Pair<Int, CartridgeShellMaterial>? = null
    /**
     * +1 or -1 while a classic swipe is past 0.42 of a slot and the card two positions away is
     * staged in the staging view; 0 otherwise.
     */
    private var rearRevealDirection = 0f
    private var rearRevealProfile: DemoCartridgeProfile? = null
    /**
     * Set by startRendering in single-engine mode and cleared by stopRendering. It gates layer
     * startup, the loading indicator and the content timeout.
     */
    private var renderingRequested = false
    /**
     * Set when the return-frame wait passes its 8-second limit. It switches the loading text to
     * the restore error and hides the library surface until retryInitialCartridgeAssets clears it.
     */
    private var returnFrameFailed = false
    private var returnFrameTimeout: Runnable? = null
    /**
     * Makes applyReturnFrame stop the transition renderer once per return, the first time progress
     * reaches 0.79.
     */
    private var returnHandoffCommitted = false
    private var returnProgress = 0f
    private var returnTransitionRunning = false
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private var singleEngineStartupPosted = false
    private var stopCoverObservation: (() -> Unit)? = null
    /**
     * True only while syncSearchEditor writes the editor text. The text watcher and the focus
     * listener check it so a programmatic change is not echoed back to the overlay as a user
     * query.
     */
    private var syncingSearchEditor = false

    /**
     * The safe cast leaves this null when the service is unavailable; registration and removal
     * then do nothing.
     */
    private val inputManager = context.getSystemService(Context.INPUT_SERVICE) as? InputManager
    /**
     * Any controller being added, removed or changed refreshes the overlay's controller status.
     * The listener is registered on attach and removed on detach.
     */
    private val inputDeviceListener =
        object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) = refreshControllerStatus()

            override fun onInputDeviceRemoved(deviceId: Int) = refreshControllerStatus()

            override fun onInputDeviceChanged(deviceId: Int) = refreshControllerStatus()
        }
    private val appSettingsStore = AppSettingsStore(context.applicationContext)
    /**
     * Captured at construction. refreshSettings compares against it to detect a language change
     * before it overwrites it.
     */
    private var appLanguage = appSettingsStore.load().language
    private val gameLibrary = GameLibrary(context.applicationContext)
    private val lastPlayedGameId = gameLibrary.lastPlayedGameId()
    /**
     * GBA games only, in library display order. The list is replaced as a whole on every refresh,
     * which is why index lookups elsewhere use getOrNull.
     */
    private var cartridges = readDisplayCartridges()
    /**
     * The selection policy picks the first shown game from the game ids, the last played id and
     * the id restored from saved state.
     */
    private val initialSelectedIndex =
        LibrarySelectionPolicy.initialIndex(
            cartridges.map { it.gameId },
            lastPlayedGameId,
            restoredSelectionGameId,
        )
    /**
     * Per-game revision that changes with the custom cover path. It is the path's hashCode masked
     * to 31 bits so it is never negative, or 0 with no custom cover. For example, a hashCode of -5
     * becomes 0x7FFFFFFB (2147483643). The revision feeds each render spec, so a new cover
     * produces a different spec.
     */
    private val renderCoverRevisions =
        cartridges.associate { profile ->
            profile.gameId to (profile.realGame?.customCoverPath?.hashCode()?.toLong()?.and(0x7fff_ffffL) ?: 0L)
        }.toMutableMap()
    /**
     * Read once, on first access, from the bundled environment asset. Every CartridgeModelView
     * created here shares the same array.
     */
    private val studioIblBytes: ByteArray by
        lazy {
            context.assets.open("env/default_env_ibl.ktx").use { it.readBytes() }
        }
    /**
     * In classic mode, three views in carousel order: index 0 holds the game before the selection,
     * index 1 the selected game and index 2 the one after. applyCarouselAssets rotates entries
     * with the staging view instead of rebinding all three. The list is empty in single-engine
     * mode.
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
     * Null in single-engine mode, which makes the stagingModelView getter throw there.
     */
    private var stagingModelViewBacking: CartridgeModelView? =
        if (useSingleEngineCarousel) null else CartridgeModelView(context, studioIblBytes)
    /**
     * checkNotNull throws IllegalStateException, so any read of this property in single-engine
     * mode fails immediately.
     */
    private var stagingModelView: CartridgeModelView
        get() = checkNotNull(stagingModelViewBacking) { "Legacy staging renderer is disabled" }
        set(value) {
            stagingModelViewBacking = value
        }

    /**
     * Created on first access and added as a 1x1 child raised to translationZ 2000, so it draws
     * above the carousel views. layoutModelViews gives it its real bounds.
     */
    private val transitionModelView: CartridgeModelView by lazy {
        CartridgeModelView(context, studioIblBytes).apply {
            visibility = View.GONE
            translationZ = 2000f
            this@LibraryDemoRoot.addView(this, FrameLayout.LayoutParams(1, 1))
        }
    }
    private val initialAssetPreparation = CartridgeInitialAssetPreparation()
    private val cartridgeLoading = TextView(context)
    private val cartridgeFeedback =
        CartridgeLoadingFeedback(
            context = context,
            message = cartridgeLoading,
            retry = { retryInitialCartridgeAssets() },
        )
    /**
     * Tracks the deadline for the first visible library frame. Once it has timed out, startup,
     * launches and the loading text all switch to the failure path until a retry.
     */
    private val libraryContentReadiness = LibraryContentReadiness()
    private val launchPreparationDeadline = LaunchPreparationDeadline()
    /**
     * Created and added transparent on first access; applyInsertionPreparation is what first
     * touches it.
     */
    private val insertionSlot: CartridgeInsertionSlotView by
        lazy {
            CartridgeInsertionSlotView(context).also { slot ->
                slot.alpha = 0f
                addView(slot, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
    private val returnPresentation = GameReturnPresentation()
    /**
     * Posted 250 ms after the first drawn frame by scheduleSingleEngineStartup, or run directly
     * when the initial asset read succeeds. It creates the shared layer when the startup policy
     * allows it, then resumes whichever phase is current: a launch waiting for alignment, a return
     * waiting for its first presented frame, or idle floating.
     */
    private val singleEngineStartupRunnable =
        Runnable {
            singleEngineStartupPosted = false
            if (libraryContentReadiness.hasTimedOut || !CartridgeRenderStartupPolicy.mayCreateHost(
                    renderingRequested,
                    firstUiFrameDrawn,
                    isAttachedToWindow,
                    singleEngineLayer != null,
                )
            ) {
                return@Runnable
            }
            // Null here means assets are still being read; the read's completion runs this
            // runnable again.
            val layer = ensureSingleEngineLayer(pendingLaunchIndex.coerceAtLeast(0)) ?: return@Runnable
            layer.startRendering()
            // A launch that reached this point before its animator exists is aligned under the
            // deadline it already began. The idle float is not started on this path.
            if (slotInsertionExperiment && launchTransitionRunning && !returnTransitionRunning && launchAnimator == null) {
                prepareLaunchAlignment(startTimeout = false)
                return@Runnable
            }
            // Coming back from the emulator: the return animation waits until the layer has
            // presented a frame, or until awaitLibraryReturnFrame gives up.
            if (awaitingEmulatorReturn) {
                awaitLibraryReturnFrame { current, ready ->
                    layer.runAfterNextPresentedFrame(
                        shouldContinue = current,
                        callback = ready,
                    )
                }
                return@Runnable
            }
            if (!idleFloatAnimator.isStarted) {
                idleFloatAnimator.start()
            }
            updateModelVisibility()
        }
    /**
     * In-view search controls laid out on the 1280x720 design canvas by layoutSearchEditor and
     * layoutSearchInteractionViews. setLegacySearchEditorVisible shows and hides them.
     */
    private val searchEditor = EditText(context)
    private val searchResultsScroll = ScrollView(context)
    private val searchResultsContainer = LinearLayout(context)
    private val searchCloseTarget = View(context)
    private val searchEmptyClearTarget = View(context)
    /**
     * Lazy so refreshSettings can skip a panel that was never built. Any read of linkedDetail
     * builds it.
     */
    private val linkedDetailDelegate: Lazy<LibraryLinkedDetailPanel> = lazy { createLinkedDetailDelegate(context, this) }
    private val appearanceStore = CartridgeAppearanceStore(context.applicationContext)
    private val mimiGesture = MimiGesture()
    /**
     * Snapshot of stored shell colors taken at construction. It is kept in step after each
     * successful save. A missing key means the default color.
     */
    private val shellColorOverrides =
        appearanceStore.snapshot().mapValues { (_, appearance) ->
            appearance.color
        }.toMutableMap()
    /**
     * ORIGINAL_GRAIN is never stored here; applyShellMaterialImmediately removes the key for it,
     * and lookups fall back to it.
     */
    private val shellMaterialOverrides =
        appearanceStore.snapshot().mapValues { (_, appearance) ->
            appearance.material
        }.toMutableMap()
    /**
     * Builds one render spec per profile from the cover revision and the two override maps. Any
     * change to those inputs must be followed by invalidate(), as the color, material and
     * wall-refresh paths do.
     */
    private val renderSpecCache =
        CartridgeRenderSpecCache<DemoCartridgeProfile> { profile ->
            CartridgeRenderSpec(
                gameId = profile.gameId,
                modelAsset = "models/melravia-gba-cartridge-production.glb",
                coverAsset = profile.coverAsset ?: "embedded",
                coverFilePath = profile.realGame?.customCoverPath,
                coverRevision = renderCoverRevisions[profile.gameId] ?: 0L,
                shellColor = shellColorOverrides[profile.gameId],
                shellMaterial = shellMaterialOverrides[profile.gameId] ?: CartridgeShellMaterial.ORIGINAL_GRAIN,
            )
        }
    private val overlay: LibraryOverlayView
    private var emptyLibraryTilt: CartridgeTiltController? = null
    /**
     * -1 until assets are first applied. refreshWallLibrary sets it back to -1 so the next
     * applyCarouselAssets takes the full three-view bind.
     */
    private var appliedIndex = -1
    private var selectedDemoIndex = 0
    private var launchHostForeground = false
    private var pendingLaunchTitle = ""
    private var pendingLaunchCoreId = "mgba"
    private var rearRevealProgress = 1f
    private var rearRevealReady = true
    /**
     * Zero until the first layout. searchFocusDrawable clamps it to 0.01 so corner radii never
     * collapse to 0.
     */
    private var searchLayoutScale = 0f
    /**
     * List of (game index, title) pairs for the last built result targets; an equal list skips the
     * rebuild.
     */
    private var searchResultViewSignature: List<Pair<Int, String>> = emptyList()
    /**
     * Cubic curves used by launch and return frames: the straighten and rush curves shape the
     * launch, and the travel and landing curves shape the return.
     */
    private val straightenInterpolator = PathInterpolator(0.18f, 0f, 0.08f, 1f)
    private val rushInterpolator = PathInterpolator(0.16f, 0f, 0.08f, 1f)
    private val returnTravelInterpolator = PathInterpolator(0.18f, 0.72f, 0.20f, 1f)
    private val returnLandingInterpolator = PathInterpolator(0.20f, 0f, 0.10f, 1f)

    /**
     * Advances the float phase through one full sine cycle every 3.2 s and repeats forever. Each
     * tick reapplies full carousel transforms while the carousel is still moving (|progress| above
     * 0.008 or |motion| above 0.035). Otherwise it applies only the cheaper bob of up to 6.4
     * design units.
     */
    private val idleFloatAnimator = ValueAnimator.ofFloat(0f, (PI * 2f).toFloat()).apply {
        duration = 3_200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            idleFloatPhase = it.animatedValue as Float
            // && binds tighter than ||, so a tick is skipped when the carousel is hidden, or when
            // an overlay other than the detail preview covers it.
            if (!carouselVisible || overlayLayerVisible && !detailPreviewVisible) return@addUpdateListener
            if (abs(carouselProgress) > 0.008f || abs(carouselMotion) > 0.035f) {
                applyCarouselTransforms(carouselProgress, carouselMotion)
            } else {
                applyIdleFloatTransform()
            }
        }
    }

    init {
        // Children stack in the order they are added. The classic model views go in first, the
        // overlay and loading feedback above them, and the search views last. The single-engine
        // layer is inserted later at index 0, under all of them.
        setBackgroundColor(LIGHT_THEME_BACKGROUND)
        clipChildren = false
        clipToPadding = false
        if (!useSingleEngineCarousel) {
            modelViews.forEach { view ->
                addView(
                    view,
                    LayoutParams(1, 1),
                )
            }
            stagingModelView.apply {
                alpha = 0f
                visibility = VISIBLE
            }
            addView(stagingModelView, LayoutParams(1, 1))
            // Reading the lazy property creates and adds the transition view now, in classic mode
            // only.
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
                    // While input is gated, views keep rendering even when transparent and drop to
                    // non-primary priority with the interacting flag set.
                    modelViews.forEach {
                        it.renderWhenTransparent = gated
                        it.setRenderPriority(primary = false, interacting = gated)
                    }
                    // The staging view renders while transparent only when a rear reveal is
                    // staged.
                    stagingModelView.renderWhenTransparent = gated && rearRevealDirection != 0f
                    stagingModelView.setRenderPriority(primary = false, interacting = gated)
                }
                if (!gated) {
                    // Ungating reapplies whichever transform family is current, because gated
                    // updates may have changed state without a pose.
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
                    // The overlay starts its launch transition now, while the detail panel closes.
                    // animateLinkedDetail runs this closure when the close finishes, and
                    // launchDemoAfterDetailClose ends the transition again if the launch is
                    // refused.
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
                    // Crossing the detail boundary cancels any reserved feedback. Opening reserves
                    // a new DETAIL_OPEN feedback, which applyLinkedDetailProgress emits once the
                    // popup is showing.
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
                    // Also animates when the detail stays open, so a changed game is rebound and
                    // the open animation continues from the current progress.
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
            appearanceFor = appearanceStore::get,
            onDeleteRequested = { index, title ->
                showDeleteConfirmation(index, title)
            },
            onCartridgeOrderCommitted = { draggedGameId, targetGameId ->
                runCatching {
                    // Any exception from the move or the reread shows the wall edit error; the
                    // wall is not refreshed in that case.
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
                    // Preview cartridges have no real game, so cover actions explain instead of
                    // calling the host.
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
                    // One reserved index opens the removed-games screen. Any other value is used
                    // directly as an index into SettingsDestination.entries.
                    onOpenRemoved()
                } else {
                    (context as? LibraryDemoActivity)?.openSettings(SettingsDestination.entries[indexFromBottom])
                }
            },
            onSearchRequested = { visible -> setSearchEditorVisible(visible) },
            onSearchQueryChanged = { query ->
                syncSearchEditor(query)
                updateSearchInteractionViews()
                nativeSearchPanel?.refresh()
            },
        )
        // The callback reads the controller's current yaw and pitch into the overlay parallax.
        // syncBackgroundTiltSource decides when the controller is active.
        emptyLibraryTilt = CartridgeTiltController(this) {
            emptyLibraryTilt?.let { overlay.updateCartridgeParallax(it.yaw, it.pitch) }
        }
        if (useSingleEngineCarousel) {
            overlay.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        addView(
            overlay,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        cartridgeLoading.apply {
            text = UiStrings.get(context, R.string.ui_preparing_cartridges)
            textSize = 16f
            typeface = resources.getFont(R.font.alibaba_puhuiti_3_55_regular)
            gravity = Gravity.CENTER
            val pad = (10 * resources.displayMetrics.density).roundToInt()
            setPadding(0, pad, 0, pad)
            setTextColor(GameTransitionPalette.from(context).text)
            visibility = GONE
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
            // Display-only text shown inside the CartridgeLoadingFeedback wrapper.
            isClickable = false
            isFocusable = false
            // Inside this apply block, addView resolves to the root because TextView is not a
            // ViewGroup. The feedback wrapper, which contains the message, is the view actually
            // added and centered.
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
        // Clickable, focusable hit area over the overlay's close icon;
        // layoutSearchInteractionViews sizes it from the overlay's visual rect.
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
        // Shown only when the query has no results. Tapping it clears the editor and the overlay
        // query, then closes search.
        searchEmptyClearTarget.apply {
            visibility = View.GONE
            isClickable = true
            isFocusable = true
            contentDescription = localizeUiText(UiStrings.get(context, R.string.ui_clear_search), appLanguage)
            background = searchFocusDrawable(16f)
            UiFeedback.configure(this)
            setOnClickListener {
                syncSearchEditor("")
                syncSearchEditor("")
                this@LibraryDemoRoot.overlay.setQuery("")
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
            // Ignores focus changes made during syncSearchEditor. Gaining focus shows the keyboard
            // one post later, after focus has settled; losing focus hides it.
            onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (syncingSearchEditor) {
                    return@OnFocusChangeListener
                }
                if (hasFocus) {
                    updateSearchInteractionViews()
                    post { showKeyboard() }
                } else {
                    hideKeyboard(searchEditor)
                    updateSearchInteractionViews()
                }
            }
            // A touch down inside the text area, left of the end padding, takes focus; touches in
            // the end padding do not.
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
                        // Only user edits reach the overlay; programmatic syncs are filtered by
                        // the flag.
                        if (!syncingSearchEditor) this@LibraryDemoRoot.overlay.setQuery(s?.toString().orEmpty())
                    }
                    override fun afterTextChanged(s: Editable?) = Unit
                },
            )
            setOnEditorActionListener { _, actionId, event ->
                val submitPressed =
                    event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                // Search, Done, or a hardware Enter key-down all close search. Returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || submitPressed) {
                    setSearchEditorVisible(false)
                    true
                } else {
                    false
                }
            }
        }
        addView(searchEditor, LayoutParams(1, 1))
        // The selection must be set before applyCarouselAssets binds views around it.
        // launchHostForeground starts true so operationFeedback works before startRendering is
        // first called.
        selectedDemoIndex = initialSelectedIndex
        applyCarouselAssets(selectedDemoIndex)
        setCarouselVisible(true)
        launchHostForeground = true
    }

    /**
     * Games whose platform is not GBA, in any case, never reach the carousel; the order is the
     * library's display order.
     */
    private fun readDisplayCartridges(): List<DemoCartridgeProfile> =
        gameLibrary.inDisplayOrder()
            .filter { it.platform.equals("GBA", ignoreCase = true) }
            .map(::realCartridgeProfile)


    private val linkedDetail: LibraryLinkedDetailPanel
        get() = linkedDetailDelegate.value

    /**
     * Controller input goes straight to the overlay; true means the overlay consumed the event.
     */
    fun handleControllerKey(event: KeyEvent): Boolean = overlay.handleControllerKey(event)
    fun handleControllerMotion(event: MotionEvent): Boolean = overlay.handleControllerMotion(event)

    /**
     * Rereads every library entry and replaces only profiles whose custom cover path changed,
     * updating their cover revision so the render spec changes. Games no longer found keep their
     * old profile. The overlay always gets the new list. Model visibility is reapplied only when
     * something changed and the overlay allows cover refreshes.
     */
    fun refreshCoverVisuals() {
        val profilesByGameId = gameLibrary.all().associateBy(GameEntry::id)
        var changed = false
        cartridges = cartridges.map { profile ->
            val game = profilesByGameId[profile.gameId] ?: return@map profile
            if (profile.realGame?.customCoverPath != game.customCoverPath) {
                // Non-negative revision derived from the cover path; 0 when the cover was removed.
                renderCoverRevisions[profile.gameId] = game.customCoverPath
                    ?.hashCode()
                    ?.toLong()
                    ?.and(0x7FFF_FFFFL)
                    ?: 0L
                changed = true
                profile.copy(realGame = game)
            } else {
                profile
            }
        }
        overlay.refreshCoverVisuals(cartridges)
        if (changed && overlay.canRefreshCovers()) updateModelVisibility()
        refreshLinkedDetail()
    }
    /**
     * No-op while the detail preview is hidden; otherwise binds the overlay's current detail
     * content when it has any.
     */
    private fun refreshLinkedDetail() {
        if (!detailPreviewVisible) return
        overlay.linkedDetailContent()?.let(linkedDetail::bind)
    }

    /**
     * Opens or closes the linked detail panel starting from its current progress. With animators
     * disabled, or during a launch or return, it jumps straight to the target. Otherwise it
     * animates with a duration scaled by the remaining distance. Every close ends by closing the
     * popup and running a deferred launch once.
     */
    private fun animateLinkedDetail(open: Boolean) {
        // Detach before cancelling so the end listener ignores the cancelled animator.
        linkedDetailAnimator?.let {
            linkedDetailAnimator = null
            it.cancel()
        }
        if (open) {
            refreshLinkedDetail()
            linkedDetail.progress(linkedDetailProgress, true)
            // Only show the popup once this view has a size.
            if (width > 0 && height > 0) linkedDetail.show(this)
        } else {
            linkedDetail.endEditing()
        }
        val target = if (open) 1f else 0f
        if (
            !ValueAnimator.areAnimatorsEnabled() ||
            launchTransitionRunning ||
            awaitingEmulatorReturn
        ) {
            applyLinkedDetailProgress(target, open)
            // A jump never passes the input gate's in-between state, whose change hands input to the panel.
            linkedDetail.setAcceptsInput(open && !launchTransitionRunning && !awaitingEmulatorReturn)
            if (!open) {
                linkedDetail.close()
                launchAfterDetailClose?.let {
                    launchAfterDetailClose = null
                    it()
                }
            }
            return
        }

        linkedDetailAnimator = ValueAnimator.ofFloat(linkedDetailProgress, target).apply {
            // Example: closing from progress 0.5 lasts 340 × 0.5 = 170 ms. A zero distance is
            // clamped to 1 ms so the end listener still runs.
            duration = ((if (open) 380 else 340) * abs(target - linkedDetailProgress))
                .toLong()
                .coerceAtLeast(1L)
            interpolator = TimeInterpolator { input ->
                LibraryLinkedDetailLayout.ease(input)
            }
            addUpdateListener { applyLinkedDetailProgress(it.animatedValue as Float, open) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (linkedDetailAnimator !== animation) return
                    linkedDetailAnimator = null
                    applyLinkedDetailProgress(target, open)
                    if (!open) {
                        linkedDetail.close()
                        launchAfterDetailClose?.let {
                            launchAfterDetailClose = null
                            it()
                        }
                    }
                }
            })
            start()
        }
    }

    /**
     * Pushes progress to the overlay and the panel. While opening with a showing popup, it emits
     * the reserved DETAIL_OPEN feedback on each update past 0.001. It then reposes the carousel,
     * which shifts by linkedDetailOffset, unless a launch or return owns the poses.
     */
    private fun applyLinkedDetailProgress(progress: Float, open: Boolean) {
        linkedDetailProgress = progress
        overlay.setLinkedDetailProgress(progress)
        linkedDetail.progress(progress, open)
        if (open && progress > 0.001f && linkedDetail.popup.isShowing) {
            UiFeedback.find(context)?.emit(
                this,
                UiFeedbackEvent.DETAIL_OPEN,
                detailFeedback,
            )
        }
        overlay.invalidate()
        if (!launchTransitionRunning && !awaitingEmulatorReturn) {
            applyCarouselTransforms(carouselProgress, carouselMotion)
        }
    }
    /**
     * Horizontal shift of the carousel in design units for the current detail progress; zero
     * before the first layout.
     */
    private fun linkedDetailOffset(): Float =
        if (width > 0 && height > 0) {
            LibraryLinkedDetailLayout.offset(width.toFloat(), height.toFloat(), linkedDetailProgress)
        } else {
            0f
        }

    fun selectedGameId(): String? = cartridges.getOrNull(selectedDemoIndex)?.gameId

    /**
     * Cover-flow events arrive through post and are ignored once detached. A finished flow
     * refreshes covers; any other state only redraws the overlay. The input listener is registered
     * once per attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        syncBackgroundTiltSource()
        stopCoverObservation = CoverFlowStore(context).observe { _, state ->
            post {
                if (!isAttachedToWindow) return@post
                if (state.state == CoverFlowState.COMPLETE) {
                    refreshCoverVisuals()
                } else {
                    overlay.invalidate()
                }
            }
        }
        refreshCoverVisuals()
        if (!inputDeviceListenerRegistered) {
            inputManager?.registerInputDeviceListener(inputDeviceListener, null)
            inputDeviceListenerRegistered = true
        }
    }

    /**
     * Reverses onAttachedToWindow and drops any deferred launch. Reading linkedDetail here builds
     * the panel if it never existed.
     */
    override fun onDetachedFromWindow() {
        emptyLibraryTilt?.setActive(false)
        initialAssetPreparation.invalidate()
        stopCoverObservation?.invoke()
        stopCoverObservation = null
        linkedDetailAnimator?.let {
            linkedDetailAnimator = null
            it.cancel()
        }
        launchAfterDetailClose = null
        linkedDetail.close()
        if (inputDeviceListenerRegistered) {
            inputManager?.unregisterInputDeviceListener(inputDeviceListener)
            inputDeviceListenerRegistered = false
        }
        super.onDetachedFromWindow()
    }

    /**
     * Restores the default title when asked or when the value is blank after trimming; otherwise
     * saves an override. Only real games still in the library are saved. On success the saved
     * entry replaces its profile, the overlay and an open detail panel are rebound, and the title
     * status clears. On failure the error is logged and shown under the "title" key.
     */
    private fun persistDetailTitle(
        index: Int,
        value: String,
        restoreDefault: Boolean = false,
    ) {
        val source = cartridges.getOrNull(index)?.realGame ?: return
        if (gameLibrary.findById(source.id) == null) return
        runCatching {
            if (restoreDefault || value.trim().isBlank()) {
                gameLibrary.restoreDefaultTitle(source.id)
            } else {
                gameLibrary.setTitleOverride(source.id, value)
            }
        }.onSuccess { saved ->
            cartridges = cartridges.map { profile ->
                if (profile.gameId == saved.id) realCartridgeProfile(saved) else profile
            }
            overlay.refreshCoverVisuals(cartridges)
            if (detailPreviewVisible) {
                overlay.linkedDetailContent()?.let { content ->
                    linkedDetail.bind(content, restoreDefault)
                }
            }
            linkedDetail.clearStatus("title")
        }.onFailure { failure ->
            Log.e("MelraViaTitle", "Title save failed", failure)
            operationFeedback(
                UiStrings.get(context, R.string.ui_name_not_saved_try_again),
                kind = FeedbackKind.ERROR,
                gameId = source.id,
                key = "title",
            )
        }
    }

    /**
     * Busy state always goes to the panel. The "updating cover" status is shown only while the
     * detail is open, and the status clears whenever busy ends.
     */
    fun coverImporting(gameId: String, busy: Boolean) {
        linkedDetail.coverImporting(gameId, busy)
        if (busy && detailPreviewVisible) {
            linkedDetail.status(
                gameId,
                UiStrings.get(context, R.string.ui_updating_cover),
                key = "cover",
            )
        } else if (!busy) {
            linkedDetail.clearStatus("cover")
        }
    }

    /**
     * Routes a message to the most fitting visible place. In the foreground with a game and an
     * open detail, non-success results become a panel status, and a success for the selected game
     * clears that status and shows a pocket toast. With no game or no detail, a session toast
     * appears when canShowFeedback allows it. In the background, only the selected game's status
     * is cleared. All other cases drop the message.
     */
    fun operationFeedback(
        message: String,
        kind: FeedbackKind = FeedbackKind.INFO,
        gameId: String? = null,
        key: String = "operation",
    ) {
        if (launchHostForeground && isAttachedToWindow) {
            val text = localizeUiText(message, appLanguage)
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

    private fun showKeyboard() {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.showSoftInput(searchEditor, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Search runs in a LibrarySearchPanel popup. Hiding dismisses and forgets it; showing is a
     * no-op while one exists. The panel reads results, titles and covers from the overlay through
     * lambdas and sends query changes, selections and closing back to it.
     */
    private fun setSearchEditorVisible(visible: Boolean) {
        if (!visible) {
            nativeSearchPanel?.dismiss()
            nativeSearchPanel = null
            return
        }
        if (nativeSearchPanel != null) return
        val uiTheme = appSettingsStore.load().uiTheme
        // Dark applies for an explicit dark theme, or for the system theme while the configuration
        // reports night mode.
        val dark = uiTheme == UiTheme.DARK ||
            (uiTheme == UiTheme.SYSTEM && resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
        val panel = LibrarySearchPanel(
            activity = context as Activity,
            dark = dark,
            language = appLanguage,
            initial = overlay.currentQuery(),
            results = {
                overlay.currentSearchResults()
            },
            title = { overlay.detailTitle(it) },
            cover = { overlay.searchCover(it) },
            queryChanged = { overlay.setQuery(it) },
            selected = { overlay.selectSearchResult(it) },
            closed = { overlay.closeTransientLayer() }
        )
        panel.preparing = overlay::isSearchPreparing
        panel.refresh()
        panel.show(this)
        nativeSearchPanel = panel
    }

    /**
     * Toggles the in-view editor and close target. Showing loads the overlay query and rebuilds
     * result targets, and requests a layout one post later. Hiding also clears focus and the
     * keyboard, hides the results and resets their scroll in both the view and the overlay.
     */
    private fun setLegacySearchEditorVisible(visible: Boolean) {
        searchEditor.visibility = if (visible) View.VISIBLE else View.GONE
        searchCloseTarget.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            syncSearchEditor(overlay.currentQuery())
            updateSearchInteractionViews(true)
            post { requestLayout() }
            return
        }
        hideSearchKeyboard()
        searchEditor.clearFocus()
        searchResultsScroll.visibility = View.GONE
        searchEmptyClearTarget.visibility = View.GONE
        searchResultsScroll.scrollTo(0, 0)
        overlay.setSearchScrollOffset(0f)
    }

    /**
     * Pressed shows a faint blue tint, focused shows a transparent fill with a 3 px blue stroke,
     * and other states are transparent. Corner radius follows the design scale, except the close
     * variant, which uses a fixed 16 dp.
     */
    private fun searchFocusDrawable(radius: Float, close: Boolean = false): android.graphics.drawable.Drawable {
        fun drawable(fill: Int, stroke: Int = 0) = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = if (close) 16f * resources.displayMetrics.density else searchLayoutScale.coerceAtLeast(0.01f) * radius
            setColor(fill)
            if (stroke > 0) setStroke(stroke, Color.rgb(73, 117, 175))
        }
        return android.graphics.drawable.StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), drawable(Color.argb(24, 73, 117, 175)))
            addState(intArrayOf(android.R.attr.state_focused), drawable(Color.TRANSPARENT, 3))
            addState(intArrayOf(), drawable(Color.TRANSPARENT))
        }
    }

    /**
     * Works only while the in-view editor is visible. It shows either the results list or the
     * empty-clear target. Result targets are rebuilt only when the (index, title) list changed or
     * when forced.
     */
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
        if (!force && signature == searchResultViewSignature) return
        searchResultViewSignature = signature
        rebuildSearchResultTargets(results)
    }

    /**
     * Lays out two hit targets per row in equal weighted halves, with an empty spacer when the
     * last row has one result. Sizes scale from design units: at scale 0.75 a row is 41 px high,
     * with a 6 px gap below and 12 px between the pair.
     */
    private fun rebuildSearchResultTargets(results: List<Int>) {
        searchResultsContainer.removeAllViews()
        val targetHeight = (54f * searchLayoutScale).roundToInt()
        val gap = (8f * searchLayoutScale).roundToInt()
        val pairGap = (16f * searchLayoutScale).roundToInt()
        results.chunked(2).forEach { rowGames ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                clipChildren = false
            }
            rowGames.forEachIndexed { index, gameIndex ->
                row.addView(View(context).apply {
                    isClickable = true
                    isFocusable = true
                    contentDescription = UiStrings.get(context, R.string.ui_open_game_details_value, this@LibraryDemoRoot.overlay.detailTitle(gameIndex))
                    background = searchFocusDrawable(14f)
                    UiFeedback.configure(this)
                    setOnClickListener {
                        UiFeedback.perform(it) { this@LibraryDemoRoot.overlay.selectSearchResult(gameIndex) }
                    }
                }, LinearLayout.LayoutParams(0, targetHeight, 1f).apply {
                    if (index == 0) marginEnd = pairGap
                })
            }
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
     * Returns early when the text already matches, so the cursor is not moved to the end for
     * nothing.
     */
    private fun syncSearchEditor(query: String) {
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

    /**
     * Feedback is held back while any overlay is up or any launch or return step is in progress.
     */
    fun canShowFeedback(): Boolean {
        return !overlayLayerVisible && !launchTransitionRunning && !awaitingEmulatorReturn && !launchDispatching
    }

    /**
     * Also waits while a launch failure dialog is tracked.
     */
    fun canShowSaveFailureNotice(): Boolean = canShowFeedback() && launchFailureDialog == null

    fun openSettingsHome() {
        overlay.openSettingsHome()
    }

    /**
     * The detail preview is the only overlay that still allows cover refreshes.
     */
    fun canRefreshCovers(): Boolean {
        return (!overlayLayerVisible || detailPreviewVisible) &&
            !launchTransitionRunning && !awaitingEmulatorReturn && !launchDispatching && overlay.canRefreshCovers()
    }

    /**
     * Reloads settings. A language change rebuilds each profile from its library entry and
     * refreshes the overlay, then rebinds the detail panel after the overlay has refreshed. The
     * theme sets the shared palette, with the system theme following night mode. All search and
     * loading texts are relocalized. The detail panel is refreshed only if it was ever built.
     */
    fun refreshSettings() {
        val settings = appSettingsStore.load()
        val languageChanged = appLanguage != settings.language
        appLanguage = settings.language
        if (languageChanged) {
            val itemsById = gameLibrary.all().associateBy { it.id }
            cartridges = cartridges.map { profile -> itemsById[profile.gameId]?.let(::realCartridgeProfile) ?: profile }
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
        contentDescription = if (cartridges.isEmpty()) localizeUiText(UiStrings.get(context, R.string.ui_library_empty_add_your_first_game), appLanguage) else UiStrings.get(context, R.string.ui_value_game_library, AppBranding.displayName(context))
        cartridgeLoading.text = UiStrings.get(context, R.string.ui_preparing_cartridges)
        cartridgeLoading.setTextColor(GameTransitionPalette.from(context).text)
        searchCloseTarget.contentDescription = localizeUiText(UiStrings.get(context, R.string.ui_close_search), appLanguage)
        searchCloseTarget.background = searchFocusDrawable(16f, close = true)
        searchEmptyClearTarget.contentDescription = localizeUiText(UiStrings.get(context, R.string.ui_clear_search), appLanguage)
        searchEmptyClearTarget.background = searchFocusDrawable(16f)
        searchEditor.hint = localizeUiText(UiStrings.get(context, R.string.ui_name_pinyin_or_english_title), appLanguage)
        searchEditor.contentDescription = localizeUiText(UiStrings.get(context, R.string.ui_search_games), appLanguage)
        searchEditor.setTextColor(LIGHT_THEME_TEXT)
        searchEditor.setHintTextColor(LIGHT_THEME_HINT)
        if (linkedDetailDelegate.isInitialized()) linkedDetail.refreshSettings(appLanguage, settings.uiTheme)
        overlay.refreshSettings()
        if (languageChanged) refreshLinkedDetail()
        cartridgeFeedback.refreshTheme()
        invalidate()
    }

    fun setBackgroundMotionEnabled(enabled: Boolean) {
        // Motion stays off whenever the system has animators disabled, whatever the caller asks.
        backgroundMotionEnabled = enabled && ValueAnimator.areAnimatorsEnabled()
        overlay.setBackgroundMotionEnabled(backgroundMotionEnabled)
        syncBackgroundTiltSource()
        // Turning motion off also zeroes any parallax left on the overlay.
        if (!backgroundMotionEnabled) overlay.updateCartridgeParallax(0f, 0f)
    }

    fun refreshControllerStatus() = overlay.refreshControllerStatus()

    fun showOnboarding() {
        overlay.showOnboarding()
    }

    fun refreshSaveState() {
        overlay.refreshSaveState()
        refreshLinkedDetail()
    }

    fun refreshCoreStatus() {
        overlay.refreshCoreStatus()
    }

    /**
     * The tilt controller drives overlay parallax only when motion is on, no launch or return is
     * running, and the view is shown with window focus. It also stays off while the single-engine
     * layer is showing the carousel without a detail overlay, because submitSingleEngineFrame then
     * supplies the tilt.
     */
    private fun syncBackgroundTiltSource() {
        val singleEngineCarousel = singleEngineLayer != null &&
            carouselVisible && (!overlayLayerVisible || !detailPreviewVisible)
        emptyLibraryTilt?.setActive(
            backgroundMotionEnabled &&
                !singleEngineCarousel &&
                !launchTransitionRunning &&
                !awaitingEmulatorReturn &&
                isShown &&
                hasWindowFocus(),
        )
    }

    private fun cancelReturnFrameTimeout() {
        returnFrameTimeout?.let(::removeCallbacks)
        returnFrameTimeout = null
    }

    /**
     * Begins a return-presentation request and waits for the library's first real frame before
     * starting the return animation. A cartridge frame waits through the supplied callback, with
     * an 8-second limit in single-engine mode; other frames wait for the activity's next draw.
     * ready runs on the next animation frame and proceeds only if the request is still pending.
     */
    private fun awaitLibraryReturnFrame(
        waitForCartridge: (
            condition: () -> Boolean,
            ready: () -> Unit,
        ) -> Unit,
    ) {
        cancelReturnFrameTimeout()
        val request = returnPresentation.begin(
            carouselVisible = carouselVisible,
            overlayVisible = overlayLayerVisible,
            detailPreviewVisible = detailPreviewVisible,
        )
        applyReturnFrame(0f)
        // The wait stays valid only while the host is in the foreground and attached, still
        // awaiting return, not yet returning, and this request is still pending.
        val current: () -> Boolean = {
            launchHostForeground &&
                isAttachedToWindow &&
                awaitingEmulatorReturn &&
                !returnTransitionRunning &&
                returnPresentation.isPending(request)
        }
        val ready = {
            postOnAnimation {
                if (
                    launchHostForeground &&
                    awaitingEmulatorReturn &&
                    !returnTransitionRunning &&
                    returnPresentation.onFrame(request, request.frame)
                ) {
                    cancelReturnFrameTimeout()
                    if (request.frame == GameReturnFrame.CARTRIDGE) {
                        cartridgeContentReady = true
                    }
                    startReturnTransition()
                }
            }
        }
        if (request.frame == GameReturnFrame.CARTRIDGE) {
            if (useSingleEngineCarousel) {
                // After 8 s without a frame, marks the return as failed, stops the layer and
                // animates back anyway, so the library shows its restore error.
                returnFrameTimeout = Runnable {
                    if (current() && returnPresentation.onTimeout(request)) {
                        returnFrameTimeout = null
                        returnFrameFailed = true
                        cartridgeContentReady = false
                        singleEngineLayer?.stopRendering()
                        startReturnTransition()
                        updateModelVisibility()
                    }
                }.also { postDelayed(it, 8_000L) }
            }
            waitForCartridge(current, ready)
        } else {
            (context as? Activity)?.let { activity ->
                GameTransitionHandoff.afterDraw(activity) {
                    ready()
                }
            }
        }
    }

    /**
     * Called when the host comes to the foreground. It first handles a return with no handoff
     * image, then resumes the preparation deadline. After that it either retries dispatch while
     * the emulator has not started, rebuilds the handoff cover from a fresh image, handles
     * failures, or starts rendering. Once rendering starts it resumes a launch alignment, waits
     * for the return frame, or resumes idle floating.
     */
    fun startRendering() {
        launchHostForeground = true
        // Return flagged without a captured image: there is nothing to animate back from, so every
        // launch and return field is reset at once and a pending failure dialog is shown.
        if (
            awaitingEmulatorReturn &&
            GameTransitionHandoff.returning &&
            GameTransitionHandoff.image == null
        ) {
            GameTransitionHandoff.returning = false
            cancelReturnFrameTimeout()
            returnPresentation.cancel()
            val animator = launchAnimator
            launchAnimator = null
            animator?.cancel()
            launchDispatching = false
            emulatorDispatched = false
            launchTransitionRunning = false
            returnTransitionRunning = false
            awaitingEmulatorReturn = false
            launchProgress = 0f
            returnProgress = 0f
            returnHandoffCommitted = false
            launchCancelButton?.let(::removeView)
            launchCancelButton = null
            insertionLoading?.let(::removeView)
            insertionLoading = null
            handoffCover?.let { (it.parent as? ViewGroup)?.removeView(it) }
            handoffCover = null
            overlay.alpha = 1f
            overlay.endLaunchTransition()
            if (useSingleEngineCarousel) {
                singleEngineLayer?.transitionCaptureSurface?.setZOrderOnTop(true)
            } else {
                transitionModelView.visibility = View.GONE
                modelViews.forEach { it.renderWhenTransparent = false }
            }
            applyCarouselTransforms(0f, 0f)
            setBackgroundColor(LIGHT_THEME_BACKGROUND)
            showLaunchFailureIfNeeded()
            (context as? LibraryDemoActivity)?.requestSaveFailureNoticeCheck()
        }
        launchPreparationDeadline.resume(SystemClock.uptimeMillis())
        armLaunchPreparationTimeout()
        syncBackgroundTiltSource()
        // An empty library starts no renderers; refreshWallLibrary calls this again when the first
        // games arrive.
        if (cartridges.isEmpty()) {
            return
        }
        // The launch animation finished but the emulator was never started, so rendering resumes
        // and dispatch is tried again on the next post.
        if (
            awaitingEmulatorReturn &&
            !emulatorDispatched &&
            !returnTransitionRunning &&
            initialAssetPreparation.failure == null
        ) {
            singleEngineLayer?.startRendering()
            post { completeLaunchWhenReady() }
            return
        }
        // Back from the emulator with a captured image: a cover built from it replaces any older
        // cover, and the image is released.
        if (awaitingEmulatorReturn && GameTransitionHandoff.returning) {
            GameTransitionHandoff.returning = false
            handoffCover?.let { (it.parent as? ViewGroup)?.removeView(it) }
            handoffCover = (context as? Activity)?.let(GameTransitionHandoff::cover)
            GameTransitionHandoff.image = null
        }
        // A failed initial read leaves the carousel empty; the failure handler routes any launch
        // or return that was in progress.
        if (useSingleEngineCarousel && initialAssetPreparation.failure != null) {
            renderingRequested = true
            handleInitialAssetReadFailure()
            updateModelVisibility()
            return
        }
        if (
            useSingleEngineCarousel &&
            (returnFrameFailed || libraryContentReadiness.hasTimedOut)
        ) {
            renderingRequested = true
            updateModelVisibility()
            return
        }
        if (useSingleEngineCarousel) {
            renderingRequested = true
            updateCartridgeLoading()
            val layer = singleEngineLayer
            // No layer yet: creation is deferred through the startup runnable, which continues
            // with the same phases.
            if (layer == null) {
                scheduleSingleEngineStartup()
                return
            }
            layer.startRendering()
            // A launch that started before the layer existed resumes alignment without restarting
            // its deadline.
            if (
                slotInsertionExperiment &&
                launchTransitionRunning &&
                !returnTransitionRunning &&
                launchAnimator == null &&
                launchPreparationDeadline.request != null
            ) {
                prepareLaunchAlignment(startTimeout = false)
                return
            }
            if (awaitingEmulatorReturn) {
                // The capture surface goes behind the window so the handoff cover and the overlay
                // draw above it during the return.
                layer.transitionCaptureSurface.setZOrderOnTop(false)
                awaitLibraryReturnFrame { current, ready ->
                    layer.runAfterNextPresentedFrame(shouldContinue = current, callback = ready)
                }
                return
            }
            if (!idleFloatAnimator.isStarted) {
                idleFloatAnimator.start()
            }
            post { updateModelVisibility() }
            return
        }
        // Classic mode: during a return the carousel views prewarm while transparent, and the
        // transition view must present a frame before the return animation starts.
        transitionModelView.startRendering()
        if (awaitingEmulatorReturn) {
            startNormalRenderers(prewarm = true)
            transitionModelView.visibility = View.VISIBLE
            awaitLibraryReturnFrame { current, ready ->
                transitionModelView.runAfterNextRenderedFrame {
                    if (current()) {
                        ready()
                    }
                }
            }
            return
        }
        startNormalRenderers()
        if (!idleFloatAnimator.isStarted) {
            idleFloatAnimator.start()
        }
        post { updateModelVisibility() }
    }

    /**
     * Host going to the background. It bumps the alignment generation so a running alignment chain
     * stops, pauses the preparation deadline (startRendering resumes it), and cancels return waits
     * and material flips. It then stops renderers and the idle float. Single-engine mode also
     * forgets its ready frame and any pending startup.
     */
    fun stopRendering() {
        launchHostForeground = false
        if (useSingleEngineCarousel) {
            cartridgeContentReady = false
        }
        syncBackgroundTiltSource()
        launchAlignmentGeneration++
        launchPreparationDeadline.pause(SystemClock.uptimeMillis())
        launchPreparationTimeout?.let(::removeCallbacks)
        launchPreparationTimeout = null
        if (launchPreparationDeadline.request != null) {
            removeAlignmentCover()
        }
        cancelReturnFrameTimeout()
        returnPresentation.cancel()
        finishMaterialFlip()
        overlay.clearCartridgeAccents()
        if (useSingleEngineCarousel) {
            renderingRequested = false
            updateCartridgeLoading()
            removeCallbacks(singleEngineStartupRunnable)
            singleEngineStartupPosted = false
            singleEngineLayer?.stopRendering()
            idleFloatAnimator.cancel()
            idleFloatPhase = 0f
            return
        }
        modelViews.forEach(CartridgeModelView::stopRendering)
        stagingModelView.stopRendering()
        normalRenderersActive = false
        transitionModelView.stopRendering()
        idleFloatAnimator.cancel()
        idleFloatPhase = 0f
    }

    /**
     * Full teardown beyond stopRendering. It bumps the read generation so an in-flight ROM result
     * is ignored, dismisses search, removes both covers, cancels the launch animator and releases
     * the single-engine layer.
     */
    fun releaseRendering() {
        initialAssetPreparation.invalidate()
        nativeSearchPanel?.dismiss()
        nativeSearchPanel = null
        launchReadGeneration++
        removeAlignmentCover()
        handoffCover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        handoffCover = null
        stopRendering()
        launchAnimator?.cancel()
        launchAnimator = null
        if (useSingleEngineCarousel) {
            releaseSingleEngineLayer()
        }
    }

    /**
     * The first drawn UI frame schedules the single-engine startup, so the 3D layer is created
     * only after the 2D library has drawn once.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (useSingleEngineCarousel && !firstUiFrameDrawn) {
            firstUiFrameDrawn = true
            scheduleSingleEngineStartup()
        }
    }

    /**
     * Posts the startup at most once, and only when no layer exists, nothing has failed or timed
     * out, rendering is requested and the UI has drawn.
     */
    private fun scheduleSingleEngineStartup() {
        if (
            useSingleEngineCarousel &&
            !singleEngineStartupPosted &&
            singleEngineLayer == null &&
            initialAssetPreparation.failure == null &&
            !libraryContentReadiness.hasTimedOut &&
            renderingRequested &&
            firstUiFrameDrawn
        ) {
            singleEngineStartupPosted = true
            postDelayed(singleEngineStartupRunnable, 250L)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Reapplies whichever transform family owns the models. Carousel or detail poses apply when
     * idle. The launch frame applies while launching or while waiting before dispatch; otherwise
     * the return frame applies. Showing the popup again moves it to the new bounds.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        layoutModelViews(width, height)
        when {
            !launchTransitionRunning && !awaitingEmulatorReturn -> {
                if (detailPreviewVisible) applyDetailPreviewTransform() else applyCarouselTransforms(carouselProgress, carouselMotion)
            }
            !returnTransitionRunning && (!awaitingEmulatorReturn || !emulatorDispatched) ->
                applyLaunchFrame(launchProgress)
            else -> applyReturnFrame(returnProgress)
        }
        layoutSearchEditor(width, height)
        layoutSearchInteractionViews(width, height)
        if (detailPreviewVisible && linkedDetail.popup.isShowing) linkedDetail.show(this)
    }

    /**
     * Maps design units to pixels with a uniform fit scale and centered letterbox insets. At
     * 1920x1080 the scale is 1.5 with no inset, so the box spans x 252 to 1668. At 2400x1080 the
     * scale is still 1.5 but insetX is 160, so the left edge lands at (168 + 160) × 1.5 = 492.
     * Text size follows the same scale and the user font scale.
     */
    private fun layoutSearchEditor(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        val scale = min(width / SEARCH_SCREEN_W, height / SEARCH_SCREEN_H)
        val insetX = (width / scale - SEARCH_SCREEN_W) / 2f
        val insetY = (height / scale - SEARCH_SCREEN_H) / 2f
        val offsetY = overlay.searchContentOffsetY()
        searchEditor.layout(
            ((SEARCH_LEFT + insetX) * scale).roundToInt(),
            ((SEARCH_BOX_TOP + offsetY + insetY) * scale).roundToInt(),
            ((SEARCH_BOX_RIGHT + insetX) * scale).roundToInt(),
            ((SEARCH_BOX_BOTTOM + offsetY + insetY) * scale).roundToInt(),
        )
        searchEditor.setPadding(
            (62f * scale).roundToInt(),
            0,
            (58f * scale).roundToInt(),
            0,
        )
        searchEditor.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            16f * scale * resources.configuration.fontScale,
        )
    }

    /**
     * Uses the same design-to-pixel mapping as the editor. When the scale changes by more than
     * 0.001, drawables and result targets are rebuilt so radii and heights follow it. Each view is
     * measured exactly before layout because these views bypass the frame's own layout pass.
     */
    private fun layoutSearchInteractionViews(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        val scale = min(width / 1280f, height / 720f)
        val insetX = (width / scale - 1280f) / 2f
        val insetY = (height / scale - 720f) / 2f
        val offset = overlay.searchContentOffsetY()
        if (abs(searchLayoutScale - scale) > 0.001f) {
            searchLayoutScale = scale
            searchCloseTarget.background = searchFocusDrawable(16f, close = true)
            searchEmptyClearTarget.background = searchFocusDrawable(16f)
            rebuildSearchResultTargets(overlay.currentSearchResults())
        }
        fun layout(view: View, rect: RectF) {
            val left = ((rect.left + insetX) * scale).roundToInt()
            val top = ((rect.top + insetY) * scale).roundToInt()
            val right = ((rect.right + insetX) * scale).roundToInt()
            val bottom = ((rect.bottom + insetY) * scale).roundToInt()
            view.measure(
                View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY),
            )
            view.layout(left, top, right, bottom)
        }
        layout(
            searchResultsScroll,
            RectF(168f, 198f + offset, 1112f, overlay.searchResultsBottomEdge() + offset),
        )
        layout(
            searchCloseTarget,
            PocketModalComponents.hitRectForVisual(overlay.searchCloseVisualRect()) {
                // Lengths given to the converter are multiplied by density and divided by the fit
                // scale before the rect is laid out like the others.
                it * resources.displayMetrics.density / scale
            },
        )
        layout(searchEmptyClearTarget, RectF(520f, 310f + offset, 760f, 362f + offset))
    }

    /**
     * Single-engine mode only resizes the layer to the centered stage band, and assigns layout
     * params only when they differ to avoid extra layout passes. Classic mode gives every carousel
     * view the same surface rect and moves them with translations and scales. The transition view
     * gets a rect 2.35 times larger, centered on the same point.
     */
    private fun layoutModelViews(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        if (useSingleEngineCarousel) {
            val stage = CartridgeCompositeStageCalculator.centeredBounds(
                fullHeightPx = height,
                verticalFraction = CompositeSurfaceMode.FULL.verticalFraction
            )
            singleEngineLayer?.let { scene ->
                (scene.layoutParams as FrameLayout.LayoutParams).let { parameters ->
                    if (
                        parameters.height != stage.heightPx ||
                        parameters.topMargin != stage.topPx
                    ) {
                        parameters.height = stage.heightPx
                        parameters.topMargin = stage.topPx
                        scene.layoutParams = parameters
                    }
                }
            }
            return
        }
        // Composite scene is authored for 1280x720; it is scaled uniformly to fit and centered.
        val sceneScale = minOf(width / 1280f, height / 720f)
        val sceneDx = ((width / sceneScale) - 1280f) / 2f
        val sceneDy = ((height / sceneScale) - 720f) / 2f
        for (childView in modelViews + stagingModelView) {
            val coverLeft = ((CAROUSEL_MODEL_SURFACE_RECT.left + sceneDx) * sceneScale).roundToInt()
            val coverTop = ((CAROUSEL_MODEL_SURFACE_RECT.top + sceneDy) * sceneScale).roundToInt()
            val coverRight = coverLeft + (CAROUSEL_MODEL_SURFACE_RECT.width() * sceneScale).roundToInt()
            val coverBottom = coverTop + (CAROUSEL_MODEL_SURFACE_RECT.height() * sceneScale).roundToInt()
            childView.layout(coverLeft, coverTop, coverRight, coverBottom)
            childView.syncSurfaceSize()
        }
        // The transition capture is the carousel surface scaled 2.35×, centered on it.
        val transitionRect = CAROUSEL_MODEL_SURFACE_RECT
        val heroScale = 2.35f
        val heroWidth = transitionRect.width() * heroScale
        val heroHeight = transitionRect.height() * heroScale
        val heroLeft = transitionRect.centerX() - heroWidth / 2f
        val heroTop = transitionRect.centerY() - heroHeight / 2f
        val captureLeft = ((heroLeft + sceneDx) * sceneScale).roundToInt()
        val captureTop = ((heroTop + sceneDy) * sceneScale).roundToInt()
        transitionModelView.layout(
            captureLeft,
            captureTop,
            captureLeft + (heroWidth * sceneScale).roundToInt(),
            captureTop + (heroHeight * sceneScale).roundToInt()
        )
        transitionModelView.syncSurfaceSize()
    }

    /**
     * Binds cartridges to views for a new selection. Single-engine mode records the index and
     * submits a resting frame. Fewer than three games use slot-based binding. Otherwise, a
     * one-step move rotates the staging view into the ring so only the newly exposed side needs
     * binding. With 5 games and appliedIndex 2, views show 1, 2, 3; selecting 3 retires the view
     * for 1 and the staging view takes game 4, giving 2, 3, 4. Any other jump rebinds all three.
     */
    private fun applyCarouselAssets(index: Int, detailOnly: Boolean = false) {
        if (cartridges.isEmpty() || index !in cartridges.indices) return
        if (useSingleEngineCarousel) {
            appliedIndex = wrappedGameIndex(index)
            carouselProgress = 0f
            carouselMotion = 0f
            finishRearReveal()
            if (detailOnly) applyDetailPreviewTransform() else submitSingleEngineFrame(
                progress = 0f,
                motion = 0f,
                idleFloat = 0f,
                overlayVisible = (overlayLayerVisible && !detailPreviewVisible) || !carouselVisible
            )
            return
        }
        if (cartridges.size < 3) {
            applySmallLibraryAssets(index, detailOnly)
            return
        }

        // previousIndex is appliedIndex + 1 and nextIndex appliedIndex - 1, both wrapped; both are
        // -1 before the first apply, which forces the fresh branch.
        val previousIndex = if (appliedIndex >= 0) wrappedGameIndex(appliedIndex + 1) else -1
        val nextIndex = if (appliedIndex >= 0) wrappedGameIndex(appliedIndex - 1) else -1
        val assignedViews = mutableListOf<Pair<CartridgeModelView, DemoCartridgeProfile>>()
        when (index) {
            previousIndex -> {
                val newIndex = wrappedGameIndex(index + 1)
                val profile = cartridges[newIndex]
                val staging = stagingModelView
                // The rear reveal already staged and presented this exact card in the same
                // direction, so it can show without waiting for a frame.
                val alreadyIdentical = rearRevealReady && rearRevealDirection > 0f &&
                    staging.boundGameId == profile.gameId
                val retired = modelViews.removeAt(0)
                modelViews += staging
                stagingModelView = retired
                if (!detailOnly && staging.boundGameId != profile.gameId) {
                    bindCartridgeAppearance(staging, profile)
                }
                when {
                    detailOnly -> staging.renderWhenTransparent = false
                    alreadyIdentical -> staging.renderWhenTransparent = false
                    else -> assignedViews += staging to profile
                }
            }
            nextIndex -> {
                val newIndex = wrappedGameIndex(index - 1)
                val profile = cartridges[newIndex]
                val staging = stagingModelView
                val alreadyIdentical = rearRevealReady && rearRevealDirection < 0f &&
                    staging.boundGameId == profile.gameId
                val retired = modelViews.removeAt(modelViews.lastIndex)
                modelViews.add(0, staging)
                stagingModelView = retired
                if (!detailOnly && staging.boundGameId != profile.gameId) {
                    bindCartridgeAppearance(staging, profile)
                }
                when {
                    detailOnly -> staging.renderWhenTransparent = false
                    alreadyIdentical -> staging.renderWhenTransparent = false
                    else -> assignedViews += staging to profile
                }
            }
            else -> {
                // Fresh selection: bind the whole visible set of three cartridges.
                val previousWrapped = wrappedGameIndex(index - 1)
                val nextWrapped = wrappedGameIndex(index + 1)
                if (detailOnly) {
                    // A detail preview only rebinds the center view.
                    bindCartridgeAppearance(modelViews[1], cartridges[index])
                } else {
                    val assigned = listOf(
                        cartridges[previousWrapped],
                        cartridges[index],
                        cartridges[nextWrapped]
                    )
                    for ((view, profile) in modelViews.zip(assigned)) {
                        bindCartridgeAppearance(view, profile)
                        assignedViews += view to profile
                    }
                }
            }
        }
        appliedIndex = index
        carouselProgress = 0f
        carouselMotion = 0f
        stagingModelView.let {
            it.alpha = 0f
            it.renderWhenTransparent = false
        }
        // Each assigned cartridge stays hidden until its next frame has been presented.
        rearRevealProgress = 1f
        rearRevealDirection = 0f
        rearRevealReady = true
        rearRevealProfile = null
        if (detailOnly) applyDetailPreviewTransform() else applyCarouselTransforms(0f, 0f)
        for ((view, profile) in assignedViews) {
            val shellColor = shellColorOverrides[profile.gameId]
            val shellMaterial = shellMaterialOverrides[profile.gameId] ?: CartridgeShellMaterial.ORIGINAL_GRAIN
            view.setShellAppearance(shellColor, shellMaterial)
            view.alpha = 0f
            view.renderWhenTransparent = true
            // The view may be rebound before its frame arrives; the id check keeps a stale
            // callback from revealing the wrong cartridge.
            view.runAfterNextPresentedFrame {
                if (view.boundGameId == profile.gameId) {
                    view.renderWhenTransparent = false
                    // A detail preview may have opened before the frame was presented.
                    if (detailPreviewVisible) applyDetailPreviewTransform()
                    else applyCarouselTransforms(carouselProgress, carouselMotion)
                }
            }
        }
        // Rebind the transition model later, unless the selection changed or a launch is running.
        post {
            if (
                !useSingleEngineCarousel &&
                !detailOnly &&
                appliedIndex == index &&
                !launchTransitionRunning
            ) {
                bindCartridgeAppearance(transitionModelView, cartridges[index])
            }
        }
    }

    /**
     * CartridgePresentationCalculator decides which game occupies each slot; views map to slots by
     * ordinal. Empty slots are hidden and not rendered. Views start transparent, and
     * applySmallLibraryTransforms sets their real alpha. Nothing happens when there are fewer
     * views than slots.
     */
    private fun applySmallLibraryAssets(index: Int, detailOnly: Boolean) {
        if (modelViews.size < CartridgePresentationSlot.values().size) return

        val specs = libraryRenderSpecs()
        val frame = CartridgePresentationCalculator.frame(
            games = specs,
            selectedIndex = index,
            progress = 0f,
            motion = 0f,
            idleFloat = 0f,
            overlayVisible = false
        )
        val profilesById = cartridges.associateBy { it.gameId }
        val transformsBySlot = frame.slots.associateBy { it.slot }
        for ((viewIndex, slot) in CartridgePresentationSlot.values().withIndex()) {
            val view = modelViews[viewIndex]
            val profile = transformsBySlot[slot]?.renderSpec?.gameId?.let(profilesById::get)
            if (profile == null) {
                view.alpha = 0f
                view.visibility = View.GONE
                view.renderWhenTransparent = false
            } else {
                if (view.boundGameId != profile.gameId) bindCartridgeAppearance(view, profile)
                view.visibility = View.VISIBLE
                view.alpha = 0f
                view.renderWhenTransparent = false
            }
        }
        stagingModelView.alpha = 0f
        stagingModelView.visibility = GONE
        stagingModelView.renderWhenTransparent = false
        appliedIndex = index
        carouselProgress = 0f
        carouselMotion = 0f
        finishRearReveal()
        if (detailOnly) applyDetailPreviewTransform() else applyCarouselTransforms(0f, 0f)
    }

    /**
     * Applies the stored appearance first, with a null color and ORIGINAL_GRAIN as defaults, then
     * binds the profile.
     */
    private fun bindCartridgeAppearance(view: CartridgeModelView, profile: DemoCartridgeProfile) {
        val shellColor = shellColorOverrides[profile.gameId]
        val shellMaterial = shellMaterialOverrides[profile.gameId] ?: CartridgeShellMaterial.ORIGINAL_GRAIN
        view.setShellAppearance(shellColor, shellMaterial)
        view.bindCartridge(profile)
    }

    /**
     * Wraps any integer into the list. With 5 games, -1 maps to 4 and 7 maps to 2. An empty list
     * returns -1.
     */
    private fun wrappedGameIndex(index: Int): Int {
        if (cartridges.isEmpty()) return -1
        return ((index % cartridges.size) + cartridges.size) % cartridges.size
    }

    private fun libraryRenderSpecs(): List<CartridgeRenderSpec> =
        renderSpecCache.snapshot(cartridges)

    /**
     * Returns the existing layer or builds one when prepared assets are available. With nothing
     * prepared, it starts a background read and returns null, and the read's success reruns
     * startup. If the prepared assets lack a model that any spec needs, they are discarded and
     * read again. A new layer marks the pending content request as host-ready and is inserted at
     * child index 0, under the overlay.
     */
    private fun ensureSingleEngineLayer(
        initialSelectedIndex: Int = appliedIndex.coerceAtLeast(0)
    ): SingleEngineCartridgeLayer? {
        if (!useSingleEngineCarousel || cartridges.isEmpty()) return null
        singleEngineLayer?.let { return it }
        val specs = libraryRenderSpecs()
        val preparedAssets = initialAssetPreparation.take()
        if (preparedAssets == null) {
            beginInitialAssetRead()
            return null
        }
        if (specs.any { specification ->
                !preparedAssets.models.containsKey(specification.modelAsset)
            }
        ) {
            initialAssetPreparation.invalidate()
            beginInitialAssetRead()
            return null
        }
        // Before the first layout, the smaller display dimension stands in for the view height.
        val canvasHeight = height.takeIf { it > 0 } ?: minOf(
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels
        )
        val stage = CartridgeCompositeStageCalculator.centeredBounds(
            fullHeightPx = canvasHeight,
            verticalFraction = CompositeSurfaceMode.FULL.verticalFraction
        )
        val scene = SingleEngineCartridgeLayer(
            context = context,
            initialGames = specs,
            initialSelectedIndex = initialSelectedIndex,
            language = appLanguage,
            mimiGesture = mimiGesture,
            initialAssets = preparedAssets
        )
        singleEngineLayer = scene
        libraryContentRequest?.let { request ->
            libraryContentReadiness.markHostReady(request, SystemClock.uptimeMillis())
        }
        syncSingleEngineLibraryVisibility()
        syncBackgroundTiltSource()
        if (awaitingEmulatorReturn && emulatorDispatched) {
            scene.transitionCaptureSurface.setZOrderOnTop(false)
        }
        if (slotInsertionExperiment) {
            // Experiment: default insertion dock, kept fully transparent.
            scene.setInsertionDock(CartridgeInsertionAlignment())
            scene.setInsertionDockOpacity(0f)
        }
        addView(
            scene,
            0,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                stage.heightPx
            ).apply { topMargin = stage.topPx }
        )
        return scene
    }

    private fun releaseSingleEngineLayer() {
        val scene = singleEngineLayer ?: return
        singleEngineLayer = null
        scene.release()
        removeView(scene)
    }

    /**
     * Does nothing until appliedIndex points at a real cartridge, so the -1 reset is never
     * submitted. After each frame the overlay parallax follows the layer's visual tilt.
     */
    private fun submitSingleEngineFrame(
        progress: Float,
        motion: Float,
        idleFloat: Float,
        overlayVisible: Boolean =
            (overlayLayerVisible && !detailPreviewVisible) || !carouselVisible
    ) {
        if (!useSingleEngineCarousel) return
        val cartridgeCount = cartridges.size
        if (appliedIndex !in 0 until cartridgeCount) return
        singleEngineLayer?.let { scene ->
            scene.submitFrame(
                games = libraryRenderSpecs(),
                selectedIndex = appliedIndex,
                progress = progress,
                motion = motion,
                idleFloat = idleFloat,
                overlayVisible = overlayVisible,
                horizontalOffset = linkedDetailOffset()
            )
            overlay.updateCartridgeParallax(scene.visualTiltYaw, scene.visualTiltPitch)
        }
    }

    /** Submits a frame focused on the selected cartridge with the given center transform. */
    private fun submitSingleEngineFocusedFrame(
        centerTransform: CartridgeSlotTransform,
        surroundingsAlpha: Float
    ) {
        if (!useSingleEngineCarousel) return
        val cartridgeCount = cartridges.size
        if (appliedIndex !in 0 until cartridgeCount) return
        // Nothing is submitted while the visibility policy keeps the library surface hidden.
        if (!syncSingleEngineLibraryVisibility()) return
        singleEngineLayer?.let { scene ->
            scene.submitPresentationFrame(
                CartridgePresentationCalculator.focusedFrame(
                    games = libraryRenderSpecs(),
                    selectedIndex = appliedIndex,
                    centerTransform = centerTransform,
                    surroundingsAlpha = surroundingsAlpha
                )
            )
        }
    }

    /**
     * Poses the carousel for swipe progress (in slots) and motion. Classic math example: at
     * progress 0.3 the center view has offset -0.3, focus ≈ 0.575, slotX ≈ -181 and scale ≈ 1.58.
     * The left view has offset -1.3 and overflow 0.3, giving fade ≈ 0.286, alpha ≈ 0.20 and slotX
     * ≈ -525. Single-engine and small libraries delegate instead.
     */
    private fun applyCarouselTransforms(progress: Float, motion: Float) {
        if (useSingleEngineCarousel && !syncSingleEngineLibraryVisibility()) return
        if (cartridges.isEmpty()) {
            if (!useSingleEngineCarousel) {
                for (view in modelViews) {
                    view.alpha = 0f
                    view.visibility = GONE
                }
                stagingModelView.alpha = 0f
                stagingModelView.visibility = GONE
            }
            return
        }
        if (width == 0 || height == 0) return
        if (!useSingleEngineCarousel && overlayLayerVisible && !detailPreviewVisible) {
            for (view in modelViews) {
                view.alpha = 0f
                view.visibility = INVISIBLE
                view.renderWhenTransparent = false
            }
            stagingModelView.alpha = 0f
            stagingModelView.visibility = INVISIBLE
            stagingModelView.renderWhenTransparent = false
            return
        }
        if (useSingleEngineCarousel) {
            // Settled means both thresholds are met; only then does the idle float take part in
            // the frame.
            val settled = !(abs(progress) > 0.008f) && !(abs(motion) > 0.035f)
            submitSingleEngineFrame(
                progress,
                motion,
                if (settled && carouselVisible && (!overlayLayerVisible || detailPreviewVisible))
                    sin(idleFloatPhase) * 6.4f else 0f,
            )
            return
        }
        if (cartridges.size < 3) {
            applySmallLibraryTransforms(progress, motion)
            return
        }
        // Updates the staged rear card before the poses so the staging state matches this
        // progress.
        updateRearRevealProgress(progress)
        val transforming = abs(progress) > 0.008f || abs(motion) > 0.035f
        // Layout is authored against a 1280x720 stage, centered in the view.
        val scale = min(width / 1280f, height / 720f)
        val centerX = ((width / scale - 1280f) / 2f + 640f) * scale
        val centerY = ((height / scale - 720f) / 2f + 326f) * scale
        val anchors = floatArrayOf(-1f, 0f, 1f)
        // The view whose anchor is nearest the progress takes render priority and the float; at
        // progress 0.6 that is index 2.
        val primaryIndex = anchors.indices.minByOrNull { abs(anchors[it] - progress) } ?: 1
        modelViews.forEachIndexed { index, view ->
            val offset = anchors[index] - progress
            val distance = abs(offset)
            val nearness = distance.coerceIn(0f, 1f)
            val overflow = (distance - 1f).coerceAtLeast(0f)
            val closeness = 1f - nearness
            val focus = closeness.pow(1.55f)
            val spread = nearness.pow(0.76f)
            // Inside one slot, positions spread nonlinearly up to 452 units. Beyond it they
            // continue at 245 units per extra slot.
            val slotX = if (distance <= 1f) sign(offset) * spread * 452f
            else sign(offset) * (overflow * 245f + 452f)
            // Motion is clamped to ±2.2. Its effect ranges from 22% on far views to 100% on the
            // focused one.
            val sway = motion.coerceIn(-2.2f, 2.2f) * (0.78f * focus + 0.22f)
            val idleFloat =
                if (index == primaryIndex && !transforming && (carouselVisible && (!overlayLayerVisible || detailPreviewVisible)))
                    sin(idleFloatPhase) * 6.4f
                else 0f
            // Views shrink as they leave focus and keep shrinking past one slot, never below 0.34.
            val viewScale = (focus * 1.15f + 0.92f - 0.16f * overflow).coerceAtLeast(0.34f)
            // Fully faded once a view is 0.42 slots past its neighbor position.
            val fade = (1f - overflow / 0.42f).coerceIn(0f, 1f)
            val targetX = (slotX + linkedDetailOffset()) * scale + centerX
            val targetY = (24f * nearness - 5f * focus + abs(sway) * 1.8f + idleFloat) * scale + centerY
            // Smoothstep of the fade factor.
            val alpha = fade * fade * (3f - fade * 2f)
            val yaw = -offset.coerceIn(-1.1f, 1.1f) * 7f + 1.15f * sway
            val roll = -offset.coerceIn(-1.1f, 1.1f) * 1.05f + 0.28f * sway
            view.pivotX = view.width / 2f
            view.pivotY = view.height * 0.54f
            view.cameraDistance = resources.displayMetrics.density * 8500f
            view.translationX = targetX - centerX
            view.translationY = targetY - centerY
            view.scaleX = viewScale
            view.scaleY = viewScale
            view.rotationY = yaw
            // The focused view gets an extra 10 degrees of roll on top of the offset-based roll.
            view.rotation = roll + 10f * focus
            view.setModelTilt(
                offset.coerceIn(-1.2f, 1.2f) * -10f + 3.5f - 8.5f * focus + sway * 2.2f,
                2.5f * nearness + -0.45f + 9.45f * focus - abs(sway) * 0.5f,
                offset.coerceIn(-1.2f, 1.2f) * -1.8f - 0.08f + 18.08f * focus + 0.65f * sway,
                -14f * focus,
            )
            view.setRenderPriority(index == primaryIndex, transforming)
            view.setFrostedPreview(false)
            // Alpha is forced to 0 under a non-detail overlay.
            view.alpha = if (overlayLayerVisible && !detailPreviewVisible) 0f else alpha
            view.translationZ = (220f * focus + 32f * closeness) * scale
            view.visibility = if (carouselVisible) VISIBLE else GONE
        }
        // The staging view is shown only while a rear reveal is staged.
        if (rearRevealDirection == 0f || rearRevealProfile == null) {
            stagingModelView.alpha = 0f
            return
        }
        applyAnticipatedRearCard(stagingModelView, rearRevealDirection, rearRevealProgress, centerX, centerY, scale)
    }

    /**
     * Presentation comes from CartridgePresentationCalculator, and its coordinates are converted
     * relative to the 640,326 stage center. Views follow slot ordinals, slots without a game are
     * hidden, and the staging view stays off.
     */
    private fun applySmallLibraryTransforms(progress: Float, motion: Float) {
        if (width == 0 || height == 0 || modelViews.size < 3) return
        if (appliedIndex < 0 || appliedIndex >= cartridges.size) return
        val transforming = abs(progress) > 0.008f || abs(motion) > 0.035f
        val scale = min(width / 1280f, height / 720f)
        val idleFloat = if (!transforming && carouselVisible && (!overlayLayerVisible || detailPreviewVisible))
            sin(idleFloatPhase) * 6.4f else 0f
        val presentedBySlot = CartridgePresentationCalculator.frame(
            libraryRenderSpecs(),
            appliedIndex,
            progress,
            motion,
            idleFloat,
            overlayLayerVisible && !detailPreviewVisible || !carouselVisible,
        ).slots.associateBy { it.slot }
        CartridgePresentationSlot.values().forEachIndexed { index, slot ->
            val view = modelViews[index]
            val presented = presentedBySlot[slot]
            if (presented == null) {
                view.alpha = 0f
                view.visibility = GONE
                view.renderWhenTransparent = false
            } else {
                val transform = presented.transform
                view.pivotX = view.width / 2f
                view.pivotY = view.height * 0.54f
                view.cameraDistance = resources.displayMetrics.density * 8500f
                view.translationX = (transform.centerX - 640f + linkedDetailOffset()) * scale
                view.translationY = (transform.centerY - 326f) * scale
                view.scaleX = transform.viewScale
                view.scaleY = transform.viewScale
                view.rotationY = transform.viewYaw
                view.rotation = transform.viewRoll
                view.setModelTilt(
                    transform.modelYaw,
                    transform.modelPitch,
                    transform.modelRoll,
                    transform.modelScreenRoll,
                )
                view.setRenderPriority(transform.primary, transforming)
                view.setFrostedPreview(false)
                view.alpha = if (overlayLayerVisible && !detailPreviewVisible) 0f else transform.alpha
                view.translationZ = transform.depth * scale
                view.visibility = if (carouselVisible && transform.visible) VISIBLE else GONE
            }
        }
        stagingModelView.alpha = 0f
        stagingModelView.visibility = GONE
        stagingModelView.renderWhenTransparent = false
    }

    /**
     * The cheap path for a settled carousel. Classic mode moves only the center view, by the -5
     * base offset plus the sine bob, in design units. Single-engine mode resubmits the current
     * frame with the float.
     */
    private fun applyIdleFloatTransform() {
        if (useSingleEngineCarousel) {
            submitSingleEngineFrame(carouselProgress, carouselMotion, sin(idleFloatPhase) * 6.4f)
            return
        }
        if (width == 0 || height == 0 || modelViews.size < 2) return
        val scale = min(width / 1280f, height / 720f)
        modelViews[1].translationY = (sin(idleFloatPhase) * 6.4f + -5f) * scale
    }

    /**
     * Staging starts once a swipe passes 0.42 of a slot. It binds the card two positions away in
     * the swipe direction, and progress 0.71 gives reveal (0.71 - 0.42) / 0.58 = 0.5. The card is
     * ready immediately if the staging view already presented that game; otherwise it becomes
     * ready after its next presented frame. The view renders while transparent until both ready
     * and fully revealed.
     */
    private fun updateRearRevealProgress(progress: Float) {
        val direction = when {
            progress > 0.42f -> 1f
            progress < -0.42f -> -1f
            else -> 0f
        }
        if (direction == 0f) {
            stagingModelView.alpha = 0f
            stagingModelView.renderWhenTransparent = false
            rearRevealProgress = 1f
            rearRevealDirection = 0f
            rearRevealReady = true
            rearRevealProfile = null
            return
        }
        // The card two slots away is staged behind the carousel while swiping.
        val profile = cartridges[wrappedGameIndex(appliedIndex + if (direction > 0f) 2 else -2)]
        if (rearRevealDirection == direction && rearRevealProfile?.gameId == profile.gameId) {
            rearRevealProgress = ((abs(progress) - 0.42f) / 0.58f).coerceIn(0f, 1f)
            stagingModelView.renderWhenTransparent = !rearRevealReady || rearRevealProgress < 1f
            return
        }
        val stagingModelView = stagingModelView
        rearRevealDirection = direction
        rearRevealProfile = profile
        rearRevealReady = stagingModelView.presentedGameId == profile.gameId
        stagingModelView.alpha = 0f
        stagingModelView.renderWhenTransparent = true
        bindCartridgeAppearance(stagingModelView, profile)
        if (!rearRevealReady) {
            stagingModelView.runAfterNextPresentedFrame {
                // The callback applies only while the same card is still staged in the same
                // staging view.
                if (rearRevealProfile?.gameId == profile.gameId &&
                    this@LibraryDemoRoot.stagingModelView === stagingModelView &&
                    stagingModelView.boundGameId == profile.gameId
                ) {
                    rearRevealReady = true
                    applyCarouselTransforms(carouselProgress, carouselMotion)
                }
            }
        }
        rearRevealProgress = ((abs(progress) - 0.42f) / 0.58f).coerceIn(0f, 1f)
        stagingModelView.renderWhenTransparent = !rearRevealReady || rearRevealProgress < 1f
    }

    /**
     * At reveal 1 the card sits at the 452-unit neighbor position with scale 0.92. At reveal 0 it
     * is 34 units further out with scale about 0.81. It stays invisible until ready and then
     * reaches at most 0.58 alpha. It is hidden under any overlay.
     */
    private fun applyAnticipatedRearCard(
        modelView: CartridgeModelView,
        direction: Float,
        progress: Float,
        centerX: Float,
        centerY: Float,
        scale: Float,
    ) {
        val viewScale = (0.12f * progress + 0.88f) * 0.92f
        modelView.pivotX = modelView.width / 2f
        modelView.pivotY = modelView.height * 0.54f
        modelView.cameraDistance = resources.displayMetrics.density * 8500f
        modelView.translationX = 452f * direction * scale + (1f - progress) * direction * 34f * scale
        modelView.translationY = scale * 24f
        modelView.scaleX = viewScale
        modelView.scaleY = viewScale
        val mirrored = -direction
        modelView.rotationY = 7f * mirrored
        modelView.rotation = mirrored * 1.05f
        modelView.setModelTilt(-10f * direction + 3.5f, 2.05f, direction * -1.8f - 0.08f, 0f)
        modelView.setRenderPriority(false, true)
        modelView.alpha = if (rearRevealReady) progress * 0.58f else 0f
        modelView.translationZ = 0f
        modelView.visibility = if (!carouselVisible || overlayLayerVisible) GONE else VISIBLE
    }

    /**
     * Resets the reveal state; only classic mode has a staging view to hide.
     */
    private fun finishRearReveal() {
        if (!useSingleEngineCarousel) {
            stagingModelView.alpha = 0f
            stagingModelView.renderWhenTransparent = false
        }
        rearRevealProgress = 1f
        rearRevealDirection = 0f
        rearRevealReady = true
        rearRevealProfile = null
    }

    /**
     * The policy decides whether the library surface should show. When the answer changes for an
     * existing layer, it cancels the content timeout and the ready-frame watch. Outside a launch
     * or return, becoming visible also marks content not ready, so the loading indicator waits for
     * a new frame. The result is returned even without a layer.
     */
    private fun syncSingleEngineLibraryVisibility(): Boolean {
        val shouldShow = LibrarySurfaceVisibilityPolicy.shouldShow(
            carouselVisible,
            overlayLayerVisible,
            detailPreviewVisible,
            launchTransitionRunning || awaitingEmulatorReturn || returnTransitionRunning,
            returnFrameFailed || libraryContentReadiness.hasTimedOut,
            cartridges.isNotEmpty(),
        )
        val layer = singleEngineLayer
        if (layer != null && shouldShow != layer.isPresentationVisible) {
            if (shouldShow && !launchTransitionRunning && !awaitingEmulatorReturn) {
                cartridgeContentReady = false
            }
            cancelLibraryContentTimeout()
            cartridgeReadyGeneration++
            cartridgeReadyWatching = false
            layer.setPresentationVisible(shouldShow)
        }
        return shouldShow
    }

    /**
     * Starting or cancelling the idle float follows visibility; an empty library never floats.
     */
    private fun setCarouselVisible(visible: Boolean) {
        carouselVisible = visible
        syncBackgroundTiltSource()
        if (cartridges.isEmpty()) {
            idleFloatAnimator.cancel()
            updateModelVisibility()
            return
        }
        if (!visible) {
            idleFloatAnimator.cancel()
        } else if (!idleFloatAnimator.isStarted) {
            idleFloatAnimator.start()
        }
        updateModelVisibility()
    }

    /**
     * Returns without reading when begin() gives no generation. Reads model assets on a named
     * worker thread and posts the result. complete() rejects a superseded generation. Success runs
     * the startup runnable directly when rendering is wanted and the UI has drawn; failure is
     * logged and routed through handleInitialAssetReadFailure.
     */
    private fun beginInitialAssetRead() {
        val generation = initialAssetPreparation.begin() ?: return
        val assets = libraryRenderSpecs().map { it.modelAsset }
        val source = CartridgeAssetSource(context)
        cartridgeContentReady = false
        updateCartridgeLoading()
        Thread({
            val result = runCatching { CartridgeInitialAssets.read(assets, source::read) }
            post {
                // A newer read may have superseded this one.
                if (!initialAssetPreparation.complete(generation, result)) return@post
                if (result.isSuccess) {
                    if (renderingRequested && isAttachedToWindow && firstUiFrameDrawn) {
                        singleEngineStartupRunnable.run()
                    }
                } else {
                    Log.w(
                        "MelraViaInitialAssets",
                        "Initial cartridge resource read failed",
                        result.exceptionOrNull(),
                    )
                    handleInitialAssetReadFailure()
                }
                updateCartridgeLoading()
            }
        }, "cartridge-initial-read").start()
    }

    private fun initialAssetFailureText(): String =
        UiStrings.get(context, R.string.ui_couldn_t_read_cartridges)

    /**
     * Two failure kinds are handled. After a return-frame failure or a content timeout with assets
     * intact, it resets readiness and restarts rendering or startup. After an asset read failure,
     * invalidating the preparation allows a new read, and startup is scheduled again.
     */
    private fun retryInitialCartridgeAssets() {
        if (returnFrameFailed || libraryContentReadiness.hasTimedOut) {
            returnFrameFailed = false
            cancelLibraryContentTimeout()
            libraryContentReadiness.retry()
            cartridgeContentReady = false
            if (initialAssetPreparation.failure == null) {
                singleEngineLayer?.startRendering()
                updateModelVisibility()
                if (singleEngineLayer == null) scheduleSingleEngineStartup()
                return
            }
        }
        if (initialAssetPreparation.failure != null) {
            initialAssetPreparation.invalidate()
            updateCartridgeLoading()
            scheduleSingleEngineStartup()
        }
    }

    /**
     * Ignored in the background. During launch preparation (before the animator and before
     * dispatch), it records the failure and cancels the launch. While waiting after dispatch, it
     * starts the return. The loading text then reflects the failure.
     */
    private fun handleInitialAssetReadFailure() {
        if (!launchHostForeground) return
        if (launchTransitionRunning && !returnTransitionRunning && !emulatorDispatched && launchAnimator == null) {
            GameTransitionHandoff.failure = initialAssetFailureText()
            cancelPendingLaunch()
        } else if (awaitingEmulatorReturn && emulatorDispatched && !returnTransitionRunning) {
            startReturnTransition()
        }
        updateCartridgeLoading()
    }

    private fun cancelLibraryContentTimeout() {
        libraryContentTimeout?.let(::removeCallbacks)
        libraryContentTimeout = null
        libraryContentRequest = null
        libraryContentReadiness.cancel()
    }

    /**
     * At most one deadline is armed at a time. begin() records the start time and whether a host
     * already exists. The runnable ignores a replaced or finished request and reposts itself until
     * the remaining time is zero. It then gives up only if rendering is still wanted in the
     * foreground and onTimeout accepts: the layer stops and the timeout message shows.
     */
    private fun armLibraryContentTimeout() {
        if (libraryContentTimeout != null) return
        val request = libraryContentReadiness.begin(
            SystemClock.uptimeMillis(),
            singleEngineLayer != null,
        )
        libraryContentRequest = request
        libraryContentTimeout = object : Runnable {
            override fun run() {
                if (libraryContentTimeout !== this) {
                    return
                }
                if (!libraryContentReadiness.isPending(request)) {
                    return
                }
                val nowMs = SystemClock.uptimeMillis()
                val remainingMs = libraryContentReadiness.remainingMs(request, nowMs)
                if (remainingMs > 0L) {
                    postDelayed(this, remainingMs)
                } else if (
                    renderingRequested &&
                    launchHostForeground &&
                    isAttachedToWindow &&
                    libraryContentReadiness.onTimeout(request)
                ) {
                    libraryContentTimeout = null
                    libraryContentRequest = null
                    singleEngineLayer?.stopRendering()
                    updateModelVisibility()
                }
            }
        }
        postDelayed(
            libraryContentTimeout!!,
            libraryContentReadiness.remainingMs(request, SystemClock.uptimeMillis()),
        )
    }

    /**
     * Shown only in single-engine mode while rendering is requested, the library is not empty,
     * content is not yet ready, and the carousel shows without overlays, launch or return. Text
     * priority is restore failure, then timeout, then asset failure, then preparing. While shown
     * and not failed, it arms the deadline and starts one watch for the next visible library
     * frame; otherwise both are cancelled.
     */
    private fun updateCartridgeLoading() {
        val visible = useSingleEngineCarousel &&
            renderingRequested &&
            cartridges.isNotEmpty() &&
            !cartridgeContentReady &&
            carouselVisible && !overlayLayerVisible && !launchTransitionRunning &&
            !awaitingEmulatorReturn
        val failed = returnFrameFailed ||
            libraryContentReadiness.hasTimedOut ||
            initialAssetPreparation.failure != null
        cartridgeLoading.text = when {
            returnFrameFailed -> UiStrings.get(context, R.string.ui_couldn_t_restore_cartridges)
            libraryContentReadiness.hasTimedOut -> UiStrings.get(
                context,
                R.string.ui_library_cartridges_timed_out,
            )
            failed -> initialAssetFailureText()
            else -> UiStrings.get(context, R.string.ui_preparing_cartridges)
        }
        cartridgeLoading.isClickable = false
        cartridgeLoading.isFocusable = false
        cartridgeLoading.visibility = if (visible) VISIBLE else GONE
        cartridgeFeedback.show(visible, failed, appLanguage)
        if (visible && !failed) {
            armLibraryContentTimeout()
            singleEngineLayer?.let { layer ->
                if (!cartridgeReadyWatching) {
                    cartridgeReadyWatching = true
                    val generation = ++cartridgeReadyGeneration
                    // The watch only counts while nothing replaced it and the loading request is still live.
                    val stillCurrent = {
                        generation == cartridgeReadyGeneration &&
                            singleEngineLayer === layer &&
                            renderingRequested &&
                            isAttachedToWindow &&
                            !libraryContentReadiness.hasTimedOut &&
                            libraryContentRequest?.let { request ->
                                libraryContentReadiness.remainingMs(request, SystemClock.uptimeMillis()) > 0L &&
                                    cartridgeLoading.visibility == VISIBLE
                            } == true
                    }
                    layer.runAfterNextVisibleLibraryFrame(stillCurrent) {
                        if (stillCurrent()) {
                            cartridgeContentReady = true
                            cartridgeReadyWatching = false
                            updateCartridgeLoading()
                        }
                    }
                }
            }
        } else {
            cancelLibraryContentTimeout()
            if (cartridgeReadyWatching) {
                cartridgeReadyGeneration += 1
                cartridgeReadyWatching = false
            }
        }
    }

    /**
     * Single-engine mode first applies the surface visibility policy and stops when the library is
     * hidden. Classic mode hides every view for an empty library or a non-detail overlay. The
     * loading indicator is updated in every case.
     */
    private fun updateModelVisibility() {
        val animate =
            if (useSingleEngineCarousel) {
                syncSingleEngineLibraryVisibility()
            } else {
                true
            }
        updateCartridgeLoading()
        if (!animate) return
        if (cartridges.isEmpty()) {
            if (!useSingleEngineCarousel) {
                modelViews.forEach {
                    it.alpha = 0f
                    it.visibility = GONE
                }
                stagingModelView.alpha = 0f
                stagingModelView.visibility = GONE
            }
            return
        }
        if (!useSingleEngineCarousel && overlayLayerVisible && !detailPreviewVisible) {
            modelViews.forEach {
                it.alpha = 0f
                it.visibility = INVISIBLE
                it.renderWhenTransparent = false
            }
            stagingModelView.alpha = 0f
            stagingModelView.visibility = INVISIBLE
            stagingModelView.renderWhenTransparent = false
            return
        }
        if (detailPreviewVisible) {
            applyDetailPreviewTransform()
        } else {
            applyCarouselTransforms(carouselProgress, carouselMotion)
        }
    }

    /**
     * Same poses as the carousel; the detail shift comes from linkedDetailOffset inside them.
     */
    private fun applyDetailPreviewTransform() {
        applyCarouselTransforms(carouselProgress, carouselMotion)
    }

    /**
     * Picking the stored color again (null meaning the default) is rejected, and so is a failed
     * save. After a successful save the override map and render cache are updated. Single-engine
     * mode resubmits its frame; classic mode recolors each view bound to that game.
     */
    private fun applyShellColorSelection(index: Int, color: Int?) {
        finishMaterialFlip()
        val profile = cartridges.getOrNull(index) ?: return
        if (appearanceStore.get(profile.gameId).color == (color ?: DEFAULT_CARTRIDGE_SHELL_COLOR)) {
            UiFeedback.find(context)?.reject()
            return
        }
        if (!saveShellChoice { appearanceStore.setColor(profile.gameId, color) }) {
            UiFeedback.find(context)?.reject()
            return
        }
        UiFeedback.find(context)?.inAction(this, UiFeedbackEvent.CONFIRM, profile.gameId)
        if (color != null) {
            shellColorOverrides[profile.gameId] = color
        } else {
            shellColorOverrides.remove(profile.gameId)
        }
        renderSpecCache.invalidate()
        if (useSingleEngineCarousel) {
            if (detailPreviewVisible) applyDetailPreviewTransform()
            else submitSingleEngineFrame(
                carouselProgress,
                carouselMotion,
                sin(idleFloatPhase) * 6.4f,
                overlayLayerVisible || !carouselVisible,
            )
            return
        }
        (modelViews + stagingModelView + transitionModelView)
            .filter { it.boundGameId == profile.gameId }
            .forEach {
                it.setShellColor(color)
            }
        if (detailPreviewVisible) applyDetailPreviewTransform()
    }

    private fun applyShellMaterialSelection(index: Int, material: CartridgeShellMaterial) {
        val profile = cartridges.getOrNull(index) ?: return
        // Identity comparison, as for enum values.
        if (appearanceStore.get(profile.gameId).material === material) {
            UiFeedback.find(context)?.reject()
            return
        }
        if (!saveShellChoice { appearanceStore.setMaterial(profile.gameId, material) }) {
            UiFeedback.find(context)?.reject()
            return
        }
        UiFeedback.find(context)?.inAction(this, UiFeedbackEvent.CONFIRM, profile.gameId)
        finishMaterialFlip()
        applyShellMaterialImmediately(index, material)
    }

    /**
     * Any Exception from the save is logged and shown as a pocket message; the caller then rejects
     * the choice.
     */
    private fun saveShellChoice(save: () -> Unit): Boolean =
        try {
            save()
            true
        } catch (failure: Exception) {
            Log.e("MelraViaAppearance", "Unable to save cartridge appearance", failure)
            PocketFeedbackView.show(
                context,
                UiStrings.get(
                    context,
                    R.string.ui_could_not_save_cartridge_appearance_try_again_later,
                ),
                FeedbackPresentationPolicy.statusTone(
                    UiStrings.get(
                        context,
                        R.string.ui_could_not_save_cartridge_appearance_try_again_later,
                    ),
                ),
            )
            false
        }

    /**
     * Clears the field before cancelling so the animator's own listeners see no flip in progress,
     * then commits any pending material immediately.
     */
    private fun finishMaterialFlip() {
        val animator = materialFlipAnimator
        materialFlipAnimator = null
        animator?.cancel()
        val pending = pendingMaterialFlip
        pendingMaterialFlip = null
        materialFlipYaw = 0f
        if (pending != null) applyShellMaterialImmediately(pending.first, pending.second)
    }

    /**
     * ORIGINAL_GRAIN removes the override instead of storing it. The render cache is invalidated,
     * then either the single-engine frame is resubmitted or each classic view bound to that game
     * is updated.
     */
    private fun applyShellMaterialImmediately(index: Int, material: CartridgeShellMaterial) {
        val profile = cartridges.getOrNull(index) ?: return
        if (material === CartridgeShellMaterial.ORIGINAL_GRAIN) {
            shellMaterialOverrides.remove(profile.gameId)
        } else {
            shellMaterialOverrides[profile.gameId] = material
        }
        renderSpecCache.invalidate()
        if (useSingleEngineCarousel) {
            if (detailPreviewVisible) applyDetailPreviewTransform()
            else submitSingleEngineFrame(carouselProgress, carouselMotion, sin(idleFloatPhase) * 6.4f, overlayLayerVisible || !carouselVisible)
            return
        }
        (modelViews + stagingModelView + transitionModelView)
            .filter { it.boundGameId == profile.gameId }
            .forEach {
                it.setShellMaterial(material)
            }
        if (detailPreviewVisible) applyDetailPreviewTransform()
    }

    private fun wallEditFailed() {
        operationFeedback(UiStrings.get(context, R.string.wall_edit_error), FeedbackKind.ERROR)
    }

    /**
     * Rereads the wall and lets the overlay keep the focused game selected. A grown library gets a
     * fresh single-engine layer, because the old one only has slots for the games of its first
     * frame. appliedIndex -1 forces the full rebind in applyCarouselAssets.
     */
    internal fun refreshWallLibrary() {
        val focusedGameId = selectedGameId()
        val wasEmpty = cartridges.isEmpty()
        val previousCount = cartridges.size
        cartridges = readDisplayCartridges()
        selectedDemoIndex = overlay.replaceWallGames(cartridges, focusedGameId)
        // The layer has a render slot for each cartridge of its first frame, so a library that
        // grew gets a new layer, read and made as at startup.
        if (cartridges.size > previousCount) {
            releaseSingleEngineLayer()
            scheduleSingleEngineStartup()
        }
        appliedIndex = -1
        renderSpecCache.invalidate()
        applyCarouselAssets(selectedDemoIndex)
        updateModelVisibility()
        refreshLinkedDetail()
        // startRendering skips an empty library, so the first games added start it here.
        if (wasEmpty && cartridges.isNotEmpty() && launchHostForeground) startRendering()
    }

    /**
     * Preview cartridges without a real game cannot be removed. Removal keeps files and saves. A
     * null result means the game was already gone, which is reported as information; a thrown
     * error is logged and shown.
     */
    private fun showDeleteConfirmation(index: Int, title: String) {
        val realGame = cartridges.getOrNull(index)?.realGame ?: run {
            PocketFeedbackView.show(
                context,
                UiStrings.get(context, R.string.ui_preview_cartridges_cannot_be_removed_from_the_library),
                FeedbackPresentationPolicy.statusTone(UiStrings.get(
                    context,
                    R.string.ui_preview_cartridges_cannot_be_removed_from_the_library,
                )),
            )
            return
        }
        PocketModalDialogBuilder(context)
            .setTitle(UiStrings.get(context, R.string.ui_remove_from_library))
            .setMessage(UiStrings.get(context, R.string.ui_remove_1value_files_and_saves_are_kept_scanning_will_not_add_it_again_recover_it_f, title))
            .setNegativeButton(UiStrings.get(context, R.string.ui_cancel), null)
            .setPositiveButton(UiStrings.get(context, R.string.ui_remove)) { _, _ ->
                runCatching {
                    gameLibrary.removeFromLibrary(realGame.id)
                }.onFailure { failure ->
                    Log.e("MelraViaLibrary", "Remove failed", failure)
                    operationFeedback(
                        UiStrings.get(context, R.string.ui_could_not_remove_game_try_again),
                        FeedbackKind.ERROR,
                        realGame.id,
                    )
                }.onSuccess { removed ->
                    if (removed != null) (context as? LibraryDemoActivity)?.libraryChanged(
                        UiStrings.get(context, R.string.ui_game_removed),
                    )
                    else operationFeedback(
                        UiStrings.get(
                            context,
                            R.string.ui_this_game_is_no_longer_in_the_library,
                        ),
                        FeedbackKind.INFO,
                        realGame.id,
                    )
                }
            }.show()
    }

    /**
     * Putting the capture surface back on top restores normal carousel drawing.
     */
    private fun removeAlignmentCover() {
        alignmentCover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        alignmentCover = null
        singleEngineLayer?.transitionCaptureSurface?.setZOrderOnTop(true)
    }

    /**
     * Refused after dispatch or during a return. It bumps both generations so pending reads,
     * timeouts and alignment callbacks do nothing, drops the read result and the handed-off ROM,
     * and stops the animator. The launch then becomes a return by setting awaitingEmulatorReturn
     * before startReturnTransition.
     */
    private fun cancelPendingLaunch() {
        if (emulatorDispatched || returnTransitionRunning) return
        UiFeedback.find(context)?.cancel(launchFeedback)
        launchFeedback = null
        cancelLaunchPreparationTimeout()
        launchAlignmentGeneration += 1
        launchReadGeneration += 1
        launchReadResult = null
        launchDispatching = false
        GameTransitionHandoff.rom = null
        removeAlignmentCover()
        val animator = launchAnimator
        launchAnimator = null
        animator?.cancel()
        launchTransitionRunning = false
        awaitingEmulatorReturn = true
        startReturnTransition()
    }

    /**
     * Requires single-engine mode and an Activity whose intent has the "debug_slot_insertion"
     * extra true; a missing extra counts as true.
     */
    private val slotInsertionExperiment: Boolean
        get() = useSingleEngineCarousel &&
            (context as? Activity)?.intent?.getBooleanExtra("debug_slot_insertion", true) == true

    /**
     * Starts the ROM read and the launch waiting UI. It resets handoff state and adds a cancel
     * view, plus an insertion waiting view in experiment mode. The whole file is read on a worker
     * thread, and an empty or unopenable file fails. Whichever of the worker result and the
     * 15-second timeout arrives first is kept. If the launch animation has already ended,
     * completion is tried immediately.
     */
    private fun beginLaunchRead(uri: String) {
        if (slotInsertionExperiment) CartridgeDockMesh.prepareAsync()
        GameTransitionHandoff.insertionWaitStartedAt = SystemClock.uptimeMillis()
        GameTransitionHandoff.insertionAlignment = CartridgeInsertionAlignment()
        // Clamped so a zero size before layout does not divide by zero below.
        val scale = minOf(width / 1280f, height / 720f).coerceAtLeast(0.01f)
        GameTransitionHandoff.insertionLayout = CartridgeInsertionLayout.from(
            GameTransitionHandoff.insertionAlignment, 8f * resources.displayMetrics.density / scale
        )
        GameTransitionHandoff.releaseInsertionLayer()
        insertionLoading?.let(::removeView)
        insertionLoading = if (slotInsertionExperiment) {
            CartridgeInsertionWaitingView(
                context, GameTransitionHandoff.insertionWaitStartedAt,
                GameTransitionHandoff.insertionAlignment
            ).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        } else null
        launchCancelButton?.let(::removeView)
        launchCancelButton = GameTransitionLoadingView(
            context, slotInsertionExperiment, ::cancelPendingLaunch
        ).also { view ->
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
                bottomMargin = (24 * resources.displayMetrics.density).toInt()
            })
        }
        val generation = ++launchReadGeneration
        launchReadResult = null
        launchDispatching = false
        emulatorDispatched = false
        GameTransitionHandoff.image = null
        GameTransitionHandoff.failure = null
        GameTransitionHandoff.rom = null
        GameTransitionHandoff.romUri = uri
        GameTransitionHandoff.insertionSpec = if (slotInsertionExperiment) {
            libraryRenderSpecs().getOrNull(pendingLaunchIndex)
        } else null
        val resolver = context.applicationContext.contentResolver
        Thread({
            val result = runCatching {
                resolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
                    ?.takeIf { it.isNotEmpty() } ?: error(UiStrings.get(context, R.string.ui_rom_file_is_empty_or_unreadable))
            }
            post {
                // Ignore results from a read that was cancelled or superseded
                if (generation != launchReadGeneration || launchReadResult != null) return@post
                launchReadResult = result
                if (awaitingEmulatorReturn && !launchTransitionRunning) completeLaunchWhenReady()
            }
        }, "game-rom-prepare").start()
        postDelayed({
            if (generation == launchReadGeneration && launchReadResult == null) {
                launchReadResult = Result.failure(
                    IllegalStateException(
                        UiStrings.get(context, R.string.ui_reading_the_game_timed_out_check_file_access)
                    )
                )
                if (awaitingEmulatorReturn && !launchTransitionRunning) completeLaunchWhenReady()
            }
        }, 15_000L)
    }

    /**
     * Works in two phases. First it captures a handoff cover from the render surface once, then
     * calls itself again. Next, once a read result exists, it either fails back to the library or
     * dispatches: the ROM goes to GameTransitionHandoff and the emulator activity is started.
     * launchDispatching blocks re-entry while the capture is pending.
     */
    private fun completeLaunchWhenReady() {
        if (launchDispatching || !awaitingEmulatorReturn || !launchHostForeground) return
        val activity = context as? Activity ?: return
        if (handoffCover == null) {
            launchDispatching = true
            val generation = launchReadGeneration
            GameTransitionHandoff.capture(
                activity,
                if (useSingleEngineCarousel) singleEngineLayer?.transitionCaptureSurface else transitionModelView,
                true
            ) {
                // The capture is ignored if a newer read started, the launch was cancelled, or the
                // activity is finishing.
                if (generation != launchReadGeneration || !awaitingEmulatorReturn || activity.isFinishing) return@capture
                launchDispatching = false
                handoffCover = GameTransitionHandoff.cover(activity) { cancelPendingLaunch() }
                launchCancelButton?.let(::removeView)
                launchCancelButton = null
                insertionLoading?.let(::removeView)
                insertionLoading = null
                completeLaunchWhenReady()
            }
            return
        }
        val result = launchReadResult ?: return
        if (result.isFailure) {
            GameTransitionHandoff.failure = result.exceptionOrNull()?.message
                ?: UiStrings.get(context, R.string.ui_could_not_read_game_file)
            startReturnTransition()
            return
        }
        launchDispatching = true
        launchReadGeneration += 1
        GameTransitionHandoff.rom = result.getOrNull()
        launchReadResult = null
        emulatorDispatched = true
        // In experiment mode the live layer is handed to GameTransitionHandoff instead of being
        // released, and this view forgets it.
        if (useSingleEngineCarousel) {
            val layer = singleEngineLayer
            if (slotInsertionExperiment && layer != null) {
                singleEngineLayer = null
                GameTransitionHandoff.offerInsertionLayer(layer)
            } else releaseSingleEngineLayer()
        }
        // If the activity cannot start, the handed-off layer and ROM are dropped, a failure
        // message is recorded and startRendering brings the library back.
        runCatching {
            launchEmulatorActivity(
                pendingLaunchIndex, pendingLaunchTitle, pendingLaunchCoreId,
                pendingLaunchFromStart, pendingLaunchSaveIndex
            )
        }.onFailure {
            GameTransitionHandoff.releaseInsertionLayer()
            GameTransitionHandoff.failure = UiStrings.get(context, R.string.ui_could_not_open_game_try_again)
            GameTransitionHandoff.rom = null
            startRendering()
        }
    }

    /**
     * Always clears the handoff image and ROM. A pending failure is shown once. The legacy save
     * conflict is matched by its exact string and offers save management; any other failure offers
     * a retry that clears asset and timeout failures and reopens the pending game.
     */
    private fun showLaunchFailureIfNeeded() {
        GameTransitionHandoff.image = null
        GameTransitionHandoff.rom = null
        val failure = GameTransitionHandoff.failure ?: return
        GameTransitionHandoff.failure = null
        GameTransitionHandoff.image = null
        if (failure == UiStrings.get(context, R.string.save_legacy_conflict)) {
            showTrackedLaunchFailureDialog(
                PocketModalDialogBuilder(context)
                    .setTitle(UiStrings.get(context, R.string.save_safety_title))
                    .setMessage(failure)
                    .setNegativeButton(UiStrings.get(context, R.string.ui_back_to_library), null)
                    .setPositiveButton(UiStrings.get(context, R.string.ui_save_management)) { _, _ ->
                        (context as? LibraryDemoActivity)?.openSaveManagementSettings()
                    }
                    .create()
            )
            return
        }
        showTrackedLaunchFailureDialog(
            PocketModalDialogBuilder(context)
                .setTitle(UiStrings.get(context, R.string.ui_could_not_open_game))
                .setMessage(failure)
                .setNegativeButton(UiStrings.get(context, R.string.ui_back_to_library), null)
                .setPositiveButton(UiStrings.get(context, R.string.ui_retry)) { _, _ ->
                    retryInitialCartridgeAssets()
                    openDemoEmulator(
                        pendingLaunchIndex, pendingLaunchTitle, pendingLaunchFromStart, pendingLaunchSaveIndex
                    )
                }
                .create()
        )
    }

    /**
     * Tracking the dialog makes canShowSaveFailureNotice wait while it is visible. Dismissal
     * clears the field only if no newer dialog replaced it.
     */
    private fun showTrackedLaunchFailureDialog(dialog: Dialog) {
        launchFailureDialog = dialog
        dialog.setOnDismissListener {
            if (launchFailureDialog === dialog) launchFailureDialog = null
            (context as? LibraryDemoActivity)?.requestSaveFailureNoticeCheck()
        }
        dialog.show()
    }

    /**
     * Always a cold start in slot 0 for the game with this id; unknown ids do nothing.
     */
    fun startImportedSave(gameId: String) {
        val index = cartridges.indexOfFirst { it.realGame?.id == gameId }
        val game = cartridges.getOrNull(index)?.realGame ?: return
        launchFeedback = UiFeedback.find(context)?.reserveLaunch(game.id)
        openDemoEmulator(index, game.displayTitle, true, 0)
    }

  /**
   * Runs the launch that waited for the detail panel to close. The overlay began its launch
   * transition when the close started, so a launch that openDemoEmulator refuses ends it again.
   */
  private fun launchDemoAfterDetailClose(index: Int, title: String, fromStart: Boolean, saveIndex: Int) {
    openDemoEmulator(index, title, fromStart, saveIndex)
    if (!launchTransitionRunning) overlay.endLaunchTransition()
  }

  /**
   * Checks run in order and each explains itself: busy, a failed library (retries instead), no
   * real game or ROM uri, missing file, no core for the platform, core not installed, or a core
   * operation in progress. It then records the pending launch, starts the read and captures the
   * float offset. Single-engine mode aligns first in experiment mode, or otherwise animates after
   * the next presented frame. Classic mode animates the transition view.
   */
  private fun openDemoEmulator(index: Int, title: String, fromStart: Boolean, saveIndex: Int) {
    if (launchTransitionRunning || awaitingEmulatorReturn) return
    if (returnFrameFailed || libraryContentReadiness.hasTimedOut) {
      retryInitialCartridgeAssets()
      return
    }
    val cartridge = cartridges.getOrNull(index) ?: return
    val realGame = cartridge.realGame
    if (realGame == null) {
      operationFeedback(UiStrings.get(context, R.string.ui_add_a_game_first))
      return
    }
    val romUri = realGame.romUri
    if (romUri.isNullOrBlank()) {
      operationFeedback(UiStrings.get(context, R.string.ui_add_a_game_first))
      return
    }
    if (gameLibrary.availability(realGame) == RomAvailability.MISSING) {
      operationFeedback(
        UiStrings.get(context, R.string.ui_game_file_not_found_import_it_again),
        FeedbackKind.ERROR,
        realGame.id,
      )
      return
    }
    val coreId = coreSelectionStore.resolvedCoreId(realGame)
    val core = coreRepository.catalog.firstOrNull {
      it.id == coreId && it.platform.equals(realGame.platform, ignoreCase = true)
    }
    if (core == null) {
      operationFeedback(
        UiStrings.get(context, R.string.ui_no_core_available_check_emulators_in_settings),
        FeedbackKind.ERROR,
        realGame.id,
      )
      return
    }
    if (!coreRepository.isInstalled(core)) {
      operationFeedback(
        UiStrings.get(
          context,
          R.string.ui_value_is_not_installed_install_it_or_switch_cores_in_settings,
          core.name,
        ),
        FeedbackKind.WARNING,
        realGame.id,
      )
      return
    }
    CoreOperationRegistry.coordinator.active(core.id)?.let { active ->
      operationFeedback(
        UiStrings.get(
          context,
          R.string.ui_value_value_please_wait,
          core.name,
          localizeUiText(active.kind.label, AppSettingsStore(context).uiLanguage()),
        ),
        FeedbackKind.INFO,
        realGame.id,
      )
      return
    }
    finishRearReveal()
    pendingLaunchIndex = index
    pendingLaunchTitle = title
    pendingLaunchCoreId = core.id
    pendingLaunchFromStart = fromStart
    pendingLaunchSaveIndex = saveIndex
    beginLaunchRead(realGame.romUri!!)
    launchTransitionRunning = true
    launchProgress = 0f
    // The current float phase becomes the starting offset, so the cartridge leaves from where it
    // was drawn.
    launchStartFloatY = sin(idleFloatPhase.toDouble()).toFloat() * 6.4f
    idleFloatAnimator.cancel()
    overlay.beginLaunchTransition()

    if (slotInsertionExperiment) overlay.alpha = 0f

    if (useSingleEngineCarousel) {
      applyLaunchFrame(0f)
      if (initialAssetPreparation.failure != null) {
        handleInitialAssetReadFailure()
        return
      }
      if (slotInsertionExperiment) {
        prepareLaunchAlignment()
      } else {
        val generation = launchReadGeneration
        // Starts only if the same launch is still preparing when the layer presents its next
        // frame.
        singleEngineLayer?.runAfterNextPresentedFrame {
          postOnAnimation {
            if (
              generation == launchReadGeneration &&
              launchTransitionRunning &&
              !returnTransitionRunning &&
              launchAnimator == null
            ) {
              startLaunchAnimator()
            }
          }
        }
        if (slotInsertionExperiment) {
          postDelayed(
            {
              if (
                generation == launchReadGeneration &&
                launchTransitionRunning &&
                !returnTransitionRunning &&
                launchAnimator == null
              ) {
                startLaunchAnimator()
              }
            },
            1_200L,
          )
        }
      }
      return
    }

    // Classic path: animate the dedicated transition model view.
    bindCartridgeAppearance(transitionModelView, cartridges[index])
    transitionModelView.visibility = VISIBLE
    transitionModelView.startRendering()
    applyLaunchFrame(0f)
    applyCarouselTransforms(0f, 0f)
    postOnAnimation {
      stopNormalRenderers()
      startLaunchAnimator()
    }
  }

  private fun cancelLaunchPreparationTimeout() {
    launchPreparationTimeout?.let(::removeCallbacks)
    launchPreparationTimeout = null
    launchPreparationDeadline.cancel()
  }

  /**
   * Arms at most one timeout, and only in the foreground while a deadline request exists. delay()
   * gives the remaining time. When it fires in the same preparation and expire() confirms the
   * token, a timed-out message is recorded and the launch is cancelled.
   */
  private fun armLaunchPreparationTimeout() {
    if (launchPreparationTimeout != null || !launchHostForeground) return
    val token = launchPreparationDeadline.request ?: return
    val delayMillis = launchPreparationDeadline.delay(SystemClock.uptimeMillis()) ?: return
    val generation = launchReadGeneration
    val timeout = Runnable {
      launchPreparationTimeout = null
      if (
        generation != launchReadGeneration ||
        !launchHostForeground ||
        !launchTransitionRunning ||
        returnTransitionRunning ||
        launchAnimator != null ||
        !launchPreparationDeadline.expire(token, SystemClock.uptimeMillis())
      ) {
        return@Runnable
      }
      GameTransitionHandoff.failure =
        UiStrings.get(context, R.string.ui_cartridge_preparation_timed_out_try_again)
      cancelPendingLaunch()
    }
    launchPreparationTimeout = timeout
    postDelayed(timeout, delayMillis)
  }

  /**
   * Runs a chain of steps. It captures the surface and covers the window. Under the cover it
   * presents a focused frame with the dock hidden. After that frame it measures the alignment,
   * places the dock and presents launch frame 0. After that frame it removes the cover and starts
   * the animator. Every step checks alignmentIsCurrent. Without a layer it only schedules startup,
   * and the startup runnable calls back here with startTimeout false.
   */
  private fun prepareLaunchAlignment(startTimeout: Boolean = true) {
    val activity = context as? Activity ?: return
    val generation = launchReadGeneration
    val alignmentGeneration = ++launchAlignmentGeneration
    if (startTimeout) {
      launchPreparationDeadline.begin(SystemClock.uptimeMillis())
    }
    armLaunchPreparationTimeout()
    val layer = singleEngineLayer ?: run {
      // No shared renderer yet: start it up.
      scheduleSingleEngineStartup()
      return
    }
    fun alignmentIsCurrent(): Boolean =
      prepareLaunchAlignmentActive(generation, this, alignmentGeneration, activity)

    GameTransitionHandoff.capture(activity, layer.transitionCaptureSurface, omitLoadingActions = true) {
      if (!alignmentIsCurrent()) return@capture
      alignmentCover = GameTransitionHandoff.cover(activity) { cancelPendingLaunch() }
      layer.transitionCaptureSurface.setZOrderOnTop(false)
      GameTransitionHandoff.afterDraw(activity) {
        if (!alignmentIsCurrent()) return@afterDraw
        // Present a focused frame with the dock hidden before measuring the alignment.
        layer.setInsertionDockOpacity(0f)
        submitSingleEngineFocusedFrame(
          CartridgeInsertionMotion.transform(0f).copy(centerX = 640f, centerY = 321f),
          surroundingsAlpha = 0f,
        )
        layer.runAfterNextPresentedFrame(shouldContinue = ::alignmentIsCurrent) {
          if (!alignmentIsCurrent()) return@runAfterNextPresentedFrame
          val measured = CartridgeInsertionAlignment()
          GameTransitionHandoff.insertionAlignment = measured
          GameTransitionHandoff.insertionLayout = CartridgeInsertionLayout.from(
            measured,
            GameTransitionHandoff.insertionLayout.indicatorRadius,
          )
          layer.setInsertionDock(measured.copy(640f))
          layer.setInsertionDockY(GameTransitionHandoff.insertionLayout.slotY)
          layer.setInsertionDockOpacity(0f)
          applyLaunchFrame(0f)
          layer.runAfterNextPresentedFrame(shouldContinue = ::alignmentIsCurrent) {
            if (alignmentIsCurrent()) {
              removeAlignmentCover()
              startLaunchAnimator()
            }
          }
        }
      }
    }
  }

  /**
   * Cancels the preparation timeout first; the animation itself has no deadline. At the end it
   * moves to awaiting return and tries dispatch, which waits if the read is not done.
   */
  private fun startLaunchAnimator() {
    cancelLaunchPreparationTimeout()
    launchAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = if (slotInsertionExperiment) 560L else 580L
      interpolator = LinearInterpolator()
      addUpdateListener {
        launchProgress = it.animatedValue as Float
        applyLaunchFrame(launchProgress)
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          if (launchAnimator !== animation) return
          launchAnimator = null
          launchTransitionRunning = false
          launchProgress = 1f
          awaitingEmulatorReturn = true
          completeLaunchWhenReady()
        }
      })
      start()
    }
  }

    /**
     * Requires a laid-out view, awaitingEmulatorReturn, and no launch animation still running. It
     * reuses launchAnimator so stopRendering and cancelPendingLaunch can cancel it. The handoff
     * cover fades over 220 ms. Single-engine mode animates for 220 ms and restores the library in
     * one step; classic mode takes 680 ms.
     */
    private fun startReturnTransition() {
        if (launchTransitionRunning || !awaitingEmulatorReturn || width == 0 || height == 0) return
        cancelReturnFrameTimeout()
        returnPresentation.cancel()
        launchDispatching = false
        launchCancelButton?.let(::removeView); launchCancelButton = null
        insertionLoading?.let(::removeView); insertionLoading = null
        launchTransitionRunning = true
        returnTransitionRunning = true
        returnProgress = 0f
        returnHandoffCommitted = false
        launchStartFloatY = 0f
        if (!useSingleEngineCarousel) {
            transitionModelView.visibility = View.VISIBLE
            modelViews.forEach { it.renderWhenTransparent = true }
        }
        applyReturnFrame(0f)
        GameTransitionHandoff.dismiss(handoffCover, 220L)
        handoffCover = null
        launchAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (useSingleEngineCarousel) 220L else 680L
            interpolator = LinearInterpolator()
            addUpdateListener { returnProgress = it.animatedValue as Float; applyReturnFrame(returnProgress) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (launchAnimator !== animation) return; launchAnimator = null; launchProgress = 0f; overlay.alpha = 1f
                    if (useSingleEngineCarousel) {
                        singleEngineLayer?.transitionCaptureSurface?.setZOrderOnTop(true)
                        applyCarouselTransforms(0f, 0f); returnTransitionRunning = false
                        returnProgress = 0f; returnHandoffCommitted = false
                        launchTransitionRunning = false; awaitingEmulatorReturn = false
                        setBackgroundColor(LIGHT_THEME_BACKGROUND); overlay.endLaunchTransition()
                        updateCartridgeLoading(); showLaunchFailureIfNeeded()
                        (context as? LibraryDemoActivity)?.requestSaveFailureNoticeCheck(); if (!idleFloatAnimator.isStarted) idleFloatAnimator.start()
                        return; }
                    // Classic handoff over two animation frames: first the carousel gets its
                    // resting pose and the transition view goes transparent, then the next frame
                    // hides it and resets the launch state.
                    postOnAnimation {
                        applyCarouselTransforms(0f, 0f)
                        transitionModelView.alpha = 0f
                        postOnAnimation {
                            transitionModelView.visibility = View.GONE
                            transitionModelView.alpha = 1f
                            modelViews.forEach { it.renderWhenTransparent = false }
                            returnTransitionRunning = false
                            returnProgress = 0f
                            returnHandoffCommitted = false
                            launchTransitionRunning = false; awaitingEmulatorReturn = false
                            setBackgroundColor(LIGHT_THEME_BACKGROUND); overlay.endLaunchTransition()
                            showLaunchFailureIfNeeded()
                            (context as? LibraryDemoActivity)?.requestSaveFailureNoticeCheck(); if (!idleFloatAnimator.isStarted) idleFloatAnimator.start()
                        }
                    }
                }
            })
            start()
        }
    }

    /**
     * Single-engine mode only shows the resting carousel with the dock hidden. Classic mode
     * settles the enlarged transition view over the first 84% and lands its pose over the last
     * 21%. At 0.79 it hands off to the center carousel view and stops the transition renderer. The
     * background blends from the game color back to the library color.
     */
    private fun applyReturnFrame(progress: Float) {
        updateCartridgeLoading()
        if (width == 0 || height == 0) return
        if (useSingleEngineCarousel) {
            singleEngineLayer?.setInsertionDockOpacity(0f)
            setBackgroundColor(LIGHT_THEME_BACKGROUND); overlay.alpha = 1f
            applyCarouselTransforms(0f, 0f); return
        }
        val eased = progress.coerceIn(0f, 1f)
        applyCarouselTransforms(0f, 0f)
        val scale = minOf(width / 1280f, height / 720f)
        val settle = 1f - returnTravelInterpolator.getInterpolation((eased / 0.84f).coerceIn(0f, 1f))
        val reveal = returnLandingInterpolator.getInterpolation(((eased - 0.79f) / 0.21f).coerceIn(0f, 1f))
        val commitHandoff = eased >= 0.79f
        val launchModelScale = 3.2151067f * settle + 0.8808511f
        val chrome = returnLandingInterpolator.getInterpolation(((eased - 0.24f) / 0.60f).coerceIn(0f, 1f))
        val gamePermission = returnLandingInterpolator.getInterpolation(((eased - 0.12f) / 0.64f).coerceIn(0f, 1f))
        setBackgroundColor(blendArgb(GAME_TRANSITION_BACKGROUND, LIGHT_THEME_BACKGROUND, gamePermission))
        val returnScale = 2.07f
        if (useSingleEngineCarousel) {
            val returnScale = if (commitHandoff) returnScale else launchModelScale * 2.35f
            val returnRotationY = if (commitHandoff) 321f else 321f + settle * 56f
            submitSingleEngineFocusedFrame(
                CartridgeSlotTransform(
                    0f, 640f, returnRotationY, returnScale, 0f,
                    10f * reveal, -5f * reveal, 9f * reveal, 18f * reveal, -14f * reveal,
                    1f, 2000f, true, true, 12f * reveal, reveal,
                ),
                chrome,
            )
            overlay.alpha = returnLandingInterpolator.getInterpolation(((eased - 0.30f) / 0.54f).coerceIn(0f, 1f))
            return
        }
        transitionModelView.apply {
            visibility = View.VISIBLE
            pivotX = width / 2f
            pivotY = height * 0.54f
            cameraDistance = 8500f * resources.displayMetrics.density
            scaleX = launchModelScale; scaleY = launchModelScale
            rotationY = 0f; rotation = 10f * reveal; translationX = 0f
            translationY = (-5f + 56f * settle) * scale
            alpha = if (commitHandoff) 0f else 1f
            translationZ = 2_000f
            setModelTilt(-5f * reveal, 9f * reveal, 18f * reveal, -14f * reveal)
        }
        // The center carousel view appears only at the handoff; the side views fade in with
        // chrome.
        modelViews.forEachIndexed { index, view -> view.alpha = if (index == 1) { if (commitHandoff) 1f else 0f } else view.alpha * chrome }
        modelViews[1].apply {
            pivotX = width / 2f
            pivotY = height * 0.54f
            scaleX = returnScale
            scaleY = returnScale
            rotationY = 0f
            rotation = 10f * reveal
            translationX = 0f
            translationY = -5f * scale
            setModelTilt(-5f * reveal, 9f * reveal, 18f * reveal, -14f * reveal)
            setRenderPriority(true, true)
        }
        if (commitHandoff && !returnHandoffCommitted) { returnHandoffCommitted = true; transitionModelView.stopRendering() }
        overlay.alpha = returnLandingInterpolator.getInterpolation(((eased - 0.30f) / 0.54f).coerceIn(0f, 1f))
    }

    /**
     * Experiment mode runs insertion preparation instead. Otherwise: straighten over the first
     * 25%, a small squash peaking at 29% (at 0.27 the scale drops by 0.6%), then a zoom from 32%
     * to 95%. Side views fade from 32% to 78%, the overlay from 34% to 78%. The background shifts
     * toward the game color from 40%.
     */
    private fun applyLaunchFrame(progress: Float) {
        updateCartridgeLoading(); if (width == 0 || height == 0) return
        if (slotInsertionExperiment) {
            applyInsertionPreparation(straightenInterpolator.getInterpolation(progress.coerceIn(0f, 1f)))
            singleEngineLayer?.setInsertionDockY(GameTransitionHandoff.insertionLayout.slotY)
            singleEngineLayer?.setInsertionDockOpacity(straightenInterpolator.getInterpolation(progress.coerceIn(0f, 1f)))
        } else {
        val eased = progress.coerceIn(0f, 1f); applyCarouselTransforms(0f, 0f)
        val scale = minOf(width / 1280f, height / 720f)
        val settle = straightenInterpolator.getInterpolation((eased / 0.25f).coerceIn(0f, 1f))
        val rush = rushInterpolator.getInterpolation(((eased - 0.32f) / 0.63f).coerceIn(0f, 1f))
        // Short squash pulse between 25% and 32% of the launch, before the rush starts.
        val rubber = if (eased < 0.25f) 0f
        else if (eased < 0.29f) (eased - 0.25f) / 0.04f
        else if (eased < 0.32f) 1f - (eased - 0.29f) / 0.03f else 0f
        val launchModelScale = (1f - rubber * 0.012f) * 0.8808511f + 3.2151067f * rush
        val chrome = 1f - ((eased - 0.32f) / 0.46f).coerceIn(0f, 1f)
        val gamePermission = rushInterpolator.getInterpolation(((eased - 0.40f) / 0.48f).coerceIn(0f, 1f))
        setBackgroundColor(blendArgb(LIGHT_THEME_BACKGROUND, GAME_TRANSITION_BACKGROUND, gamePermission))
        if (useSingleEngineCarousel) {
            val inverse = 1f - settle
            submitSingleEngineFocusedFrame(
                CartridgeSlotTransform(
                    0f, 640f, launchStartFloatY * inverse + 321f + rush * 56f, launchModelScale * 2.35f, 0f,
                    10f * inverse, -5f * inverse, 9f * inverse, 18f * inverse, -14f * inverse,
                    1f, 2000f, true, true, 12f * inverse, inverse,
                ),
                chrome,
            )
            overlay.alpha = 1f - ((eased - 0.34f) / 0.44f).coerceIn(0f, 1f)
            return
        }
        transitionModelView.apply {
            visibility = View.VISIBLE; pivotX = width / 2f; pivotY = height * 0.54f
            cameraDistance = 8500f * resources.displayMetrics.density
            scaleX = launchModelScale; scaleY = launchModelScale; rotationY = 0f; rotation = 10f * (1f - settle); translationX = 0f
            translationY = (launchStartFloatY * (1f - settle) + -5f + 56f * rush) * scale
            alpha = 1f; translationZ = 2_000f
            setModelTilt(-5f * (1f - settle), 9f * (1f - settle), 18f * (1f - settle), -14f * (1f - settle))
        }
        modelViews.forEachIndexed { index, view -> view.alpha = if (index == 1) 0f else view.alpha * chrome }
        overlay.alpha = 1f - ((eased - 0.34f) / 0.44f).coerceIn(0f, 1f) }
    }

    /**
     * Moves the focused cartridge from the 640,321 design center toward the insertion layout's
     * card center as progress goes from 0 to 1, while its tilt straightens and the surroundings
     * fade. The overlay stays hidden except during a return.
     */
    private fun applyInsertionPreparation(progress: Float) {
        val prepare = progress.coerceIn(0f, 1f); val inverse = 1f - prepare
        val layout = GameTransitionHandoff.insertionLayout
        insertionSlot.alpha = 0f; insertionSlot.reveal = prepare
        setBackgroundColor(LIGHT_THEME_BACKGROUND)
        submitSingleEngineFocusedFrame(
            CartridgeSlotTransform(
                0f,
                640f + (layout.cardCenterX - 640f) * prepare,
                (layout.cardCenterY - 321f) * prepare + 321f + launchStartFloatY * inverse,
                2.07f, 0f,
                10f * inverse, -5f * inverse, 9f * inverse,
                18f * inverse - prepare * -7f, -14f * inverse,
                1f, 2000f, true, true, 12f * inverse, inverse,
            ),
            inverse,
        )
        overlay.alpha = if (returnTransitionRunning) inverse else 0f
    }

    /**
     * Idempotent in classic mode; prewarm lets views render while still transparent.
     */
    private fun startNormalRenderers(prewarm: Boolean = false) {
        if (useSingleEngineCarousel) { singleEngineLayer?.startRendering(); normalRenderersActive = true; return }
        if (normalRenderersActive) return
        modelViews.forEach { it.renderWhenTransparent = prewarm }
        modelViews.forEach { it.startRendering() }
        stagingModelView.renderWhenTransparent = prewarm && rearRevealDirection != 0f
        stagingModelView.startRendering()
        normalRenderersActive = true
    }

    private fun stopNormalRenderers() {
        if (useSingleEngineCarousel) { singleEngineLayer?.stopRendering(); normalRenderersActive = false; return }
        if (!normalRenderersActive) return
        modelViews.forEach { it.stopRendering() }
        modelViews.forEach { it.renderWhenTransparent = false }
        stagingModelView.stopRendering()
        stagingModelView.renderWhenTransparent = false
        normalRenderersActive = false
    }

    /**
     * A save slot is requested only when not starting cold and the slot is valid. Launch mode is
     * cold start, load state or continue. Feedback is transferred when an insertion spec exists.
     * No activity transition animation is played.
     */
    private fun launchEmulatorActivity(index: Int, title: String, coreId: String, fromStart: Boolean, saveIndex: Int) {
        cartridges.getOrNull(index)?.realGame?.let { game ->
            val requestedSave = saveIndex.takeIf { !fromStart && ManualSaveSlotPolicy.isValid(it) }
            val rawInsertionSpec = GameTransitionHandoff.insertionSpec
            if (rawInsertionSpec != null) {
                UiFeedback.transfer(launchFeedback)
            } else {
                UiFeedback.find(context)?.withoutInsertion(this, launchFeedback)
            }
            context.startActivity(Intent(context, EmulatorActivity::class.java).apply {
                putExtra("gameId", game.id); putExtra("title", title); putExtra("romUri", game.romUri); putExtra("coreId", coreId)
                putExtra("skipAutoState", fromStart)
                putExtra("launchMode", when {
                    fromStart -> "COLD_START"
                    requestedSave != null -> "LOAD_STATE"
                    else -> "CONTINUE"
                })
                if (requestedSave != null) putExtra("stateSlot", requestedSave)
                putExtra("libraryZoomTransition", true)
            })
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }

    companion object {
        /**
         * A step of the alignment chain counts only if the read and the alignment are both still
         * the latest, the launch is in preparation without an animator, the host is in the
         * foreground, and the activity is alive.
         */
        internal fun prepareLaunchAlignmentActive(
            generation: Int,
            root: LibraryDemoRoot,
            alignmentGeneration: Int,
            activity: Activity,
        ): Boolean = with(root) {
            generation == launchReadGeneration && launchTransitionRunning &&
                alignmentGeneration == launchAlignmentGeneration && launchHostForeground && !returnTransitionRunning &&
                launchAnimator == null && !activity.isFinishing && !activity.isDestroyed
        }

        /**
         * Title edits are saved only when the layout policy accepts the action for the selected
         * game and the game is still listed. Save, color and material choices go to the overlay
         * and then rebind the panel.
         */
        private fun createLinkedDetailDelegate(context: Context, root: LibraryDemoRoot) = with(root) {
            LibraryLinkedDetailPanel(
                context,
                appLanguage,
                { gameId, operation -> overlay.performLinkedDetailAction(gameId, operation) },
                { gameId, title ->
                    val index = cartridges.indexOfFirst { it.gameId == gameId }
                    if (
                        LibraryLinkedDetailLayout.acceptsAction(detailPreviewVisible, selectedGameId(), gameId) &&
                        index >= 0
                    ) {
                        persistDetailTitle(index, title)
                    }
                },
                { gameId, index ->
                    overlay.selectLinkedSave(gameId, index)
                    refreshLinkedDetail()
                },
                { gameId, index ->
                    overlay.selectLinkedColor(gameId, index)
                    refreshLinkedDetail()
                },
                { gameId, material ->
                    overlay.selectLinkedMaterial(gameId, material)
                    refreshLinkedDetail()
                },
            )
        }
    }
}
