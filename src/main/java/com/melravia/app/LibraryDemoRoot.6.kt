package com.melravia.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
private class LibraryDemoRoot(
    context: Context,
    private val overlay: LibraryOverlayView,
    private val initialAssetPreparation: CartridgeInitialAssetPreparation,
    private val mimiGesture: MimiGesture
) : FrameLayout(context) {
    private companion object

    /**
     * Android 13 and later draw the carousel in one engine layer instead of separate model views.
     */
    private val useSingleEngineCarousel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    private var cartridges: List<DemoCartridgeProfile> = emptyList()
    private lateinit var appLanguage: UiLanguage
    private var appliedIndex: Int = 0
    private val modelViews = mutableListOf<CartridgeModelView>()
    private var stagingModelView: CartridgeModelView =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CartridgeModelView(
                context = context,
                backgroundTranslucent = true,
                trackPitch = false,
                resolutionFraction = 0.5f
            )
        } else {
            CartridgeModelView(
                context = context,
                backgroundTranslucent = true,
                trackPitch = false
            )
        }
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private var libraryContentRequest: Long? = null
    private val libraryContentReadiness = LibraryContentReadiness()
    private val shellColorOverrides = mutableMapOf<String, Int>()
    private val shellMaterialOverrides = mutableMapOf<String, CartridgeShellMaterial>()
    private val renderSpecCache = CartridgeRenderSpecCache<DemoCartridgeProfile>(
        identity = DemoCartridgeProfile::gameId,
        key = DemoCartridgeProfile::cartridgeRenderAppearanceRevision,
        build = DemoCartridgeProfile::toRenderSpec
    )
    private var carouselProgress: Float = 0f
    private var carouselMotion: Float = 0f

    private var rearRevealReady: Boolean = false
    private var rearRevealProgress: Float = 1f
    private var rearRevealDirection: Float = 0f
    private var rearRevealProfile: DemoCartridgeProfile? = null
    private var carouselVisible: Boolean = true
    private var overlayLayerVisible: Boolean = true
    private var launchTransitionRunning: Boolean = false
    private var awaitingEmulatorReturn: Boolean = false
    private var emulatorDispatched: Boolean = false
    private var detailPreviewVisible: Boolean = false

    private fun layoutModelViews(width: Int, height: Int) {
        // A zero dimension would make sceneScale 0 and the offsets NaN, so layout waits for a real
        // size.
        if (width == 0 || height == 0) return
        if (useSingleEngineCarousel) {
            val stage = CartridgeCompositeStageCalculator.centeredBounds(
                canvasHeight = height,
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
        // The staging view gets the same bounds as the visible views, so it can be swapped in
        // without a relayout.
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

    private fun applyCarouselAssets(index: Int, detailOnly: Boolean = false) {
        // Empty lists and out-of-range indices leave the current assets unchanged.
        if (cartridges.isEmpty() || index !in cartridges.indices) return
        if (useSingleEngineCarousel) {
            // The single-engine layer draws every cartridge itself, so only the index and motion
            // state are reset here.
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
        // With fewer than three cartridges the previous, center and next neighbours are not
        // distinct, so slot assignment comes from the presentation calculator instead.
        if (cartridges.size < 3) {
            applySmallLibraryAssets(index, detailOnly)
            return
        }

        val previousIndex = if (appliedIndex >= 0) wrappedGameIndex(appliedIndex + 1) else -1
        val nextIndex = if (appliedIndex >= 0) wrappedGameIndex(appliedIndex - 1) else -1
        val assignedViews = mutableListOf<Pair<CartridgeModelView, DemoCartridgeProfile>>()
        when (index) {
            // A one-step move toward appliedIndex + 1 recycles views instead of rebinding all
            // three. The first view is retired and becomes the new staging view, and the old
            // staging view is appended and bound to the cartridge after the new index.
            previousIndex -> {
                val newIndex = wrappedGameIndex(index + 1)
                val profile = cartridges[newIndex]
                val staging = stagingModelView
                // True when a rear reveal already bound the staging view to this same cartridge in
                // this direction. Then it needs no hidden re-present.
                val alreadyIdentical = rearRevealReady && rearRevealDirection > 0f &&
                    staging.boundGameId == profile.gameId
                val retired = modelViews.removeAt(0)
                modelViews += staging
                stagingModelView = retired
                // Rebinding is skipped when the staging view already holds this game, and in
                // detail-only mode the staging view keeps whatever it had.
                if (!detailOnly && staging.boundGameId != profile.gameId) {
                    bindCartridgeAppearance(staging, profile)
                }
                when {
                    detailOnly -> staging.setRenderWhenTransparent(false)
                    alreadyIdentical -> staging.setRenderWhenTransparent(false)
                    else -> assignedViews += staging to profile
                }
            }
            // Mirror of the branch above for appliedIndex - 1. The last view is retired and the
            // staging view is inserted at the front.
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
                    detailOnly -> staging.setRenderWhenTransparent(false)
                    alreadyIdentical -> staging.setRenderWhenTransparent(false)
                    else -> assignedViews += staging to profile
                }
            }
            else -> {
                // Fresh selection: bind the whole visible set of three cartridges.
                val previousWrapped = wrappedGameIndex(index - 1)
                val nextWrapped = wrappedGameIndex(index + 1)
                // In detail-only mode the other views keep their cartridges and no fade-in is
                // scheduled.
                if (detailOnly) {
                    // A detail preview only rebinds the center view.
                    bindCartridgeAppearance(modelViews[1], cartridges[index])
                } else {
                    val assigned = listOf(
                        cartridges[previousWrapped],
                        cartridges[index],
                        cartridges[nextWrapped]
                    )
                    // Relies on modelViews being ordered previous, center, next. zip stops at the
                    // shorter list, so extra views are left untouched.
                    for ((view, profile) in modelViews.zip(assigned)) {
                        bindCartridgeAppearance(view, profile)
                        assignedViews += view to profile
                    }
                }
            }
        }
        // Motion restarts at rest for the new selection.
        appliedIndex = index
        carouselProgress = 0f
        carouselMotion = 0f
        // The view rotated out of the visible set stays invisible and stops drawing until it is
        // reused.
        stagingModelView.let {
            it.alpha = 0f
            it.setRenderWhenTransparent(false)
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
            // The view renders while fully transparent, so the new cartridge is drawn before it is
            // shown.
            view.alpha = 0f
            view.setRenderWhenTransparent(true)
            view.runAfterNextPresentedFrame {
                // A later rebind may have replaced the cartridge before this callback runs. The
                // check keeps a stale callback from revealing the wrong one.
                if (view.boundGameId == profile.gameId) {
                    view.setRenderWhenTransparent(false)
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
                // Runs only when this index is still applied and no launch transition is running.
                bindCartridgeAppearance(transitionModelView, cartridges[index])
            }
        }
    }

    private fun applySmallLibraryAssets(index: Int, detailOnly: Boolean) {
        // Needs one model view per presentation slot. Otherwise nothing is changed.
        if (modelViews.size < CartridgePresentationSlot.values().size) return

        val specs = libraryRenderSpecs()
        val frame = CartridgePresentationCalculator.frame(
            cartridges = specs,
            selectedIndex = index,
            progress = 0f,
            motion = 0f,
            floatPhase = 0f,
            libraryOpen = false
        )
        val profilesById = cartridges.associateBy { it.gameId }
        val transformsBySlot = frame.slots.associateBy { it.slot }
        for ((viewIndex, slot) in CartridgePresentationSlot.values().withIndex()) {
            val view = modelViews[viewIndex]
            val profile = transformsBySlot[slot]?.renderSpec?.gameId?.let(profilesById::get)
            // A slot with no cartridge is hidden and removed from layout.
            if (profile == null) {
                view.alpha = 0f
                view.visibility = View.GONE
                view.setRenderWhenTransparent(false)
            } else {
                if (view.boundGameId != profile.gameId) bindCartridgeAppearance(view, profile)
                view.visibility = View.VISIBLE
                view.alpha = 0f
                view.setRenderWhenTransparent(false)
            }
        }
        // The staging view is unused in the small-library layout.
        stagingModelView.alpha = 0f
        stagingModelView.visibility = GONE
        stagingModelView.setRenderWhenTransparent(false)
        appliedIndex = index
        carouselProgress = 0f
        carouselMotion = 0f
        finishRearReveal()
        if (detailOnly) applyDetailPreviewTransform() else applyCarouselTransforms(0f, 0f)
    }

    private fun bindCartridgeAppearance(view: CartridgeModelView, profile: DemoCartridgeProfile) {
        val shellColor = shellColorOverrides[profile.gameId]
        val shellMaterial = shellMaterialOverrides[profile.gameId] ?: CartridgeShellMaterial.ORIGINAL_GRAIN
        view.setShellAppearance(shellColor, shellMaterial)
        view.bindCartridge(profile)
    }

    private fun wrappedGameIndex(index: Int): Int {
        if (cartridges.isEmpty()) return -1
        // Maps any integer, negative included, into 0 until size. For size 5, index -1 gives (-1 +
        // 5) % 5 = 4 and index 7 gives 2. An empty list yields -1.
        return ((index % cartridges.size) + cartridges.size) % cartridges.size
    }

    private fun libraryRenderSpecs(): List<CartridgeRenderSpec> =
        renderSpecCache.snapshot(cartridges)

    private fun ensureSingleEngineLayer(
        initialSelectedIndex: Int = appliedIndex.coerceAtLeast(0)
    ): SingleEngineCartridgeLayer? {
        if (!useSingleEngineCarousel || cartridges.isEmpty()) return null
        singleEngineLayer?.let { return it }
        val specs = libraryRenderSpecs()
        // With no prepared assets a read is started and null returned. The layer is created on a
        // later call.
        val preparedAssets = initialAssetPreparation.take()
        if (preparedAssets == null) {
            beginInitialAssetRead()
            return null
        }
        // Prepared assets that lack any current model are discarded and read again rather than
        // used partially.
        if (specs.any { specification ->
                !preparedAssets.models.containsKey(specification.modelAsset)
            }
        ) {
            initialAssetPreparation.invalidate()
            beginInitialAssetRead()
            return null
        }
        // Before the first layout height is 0. The shorter display dimension stands in for the
        // canvas height.
        val canvasHeight = height.takeIf { it > 0 } ?: minOf(
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels
        )
        val stage = CartridgeCompositeStageCalculator.centeredBounds(
            canvasHeight = canvasHeight,
            verticalFraction = CompositeSurfaceMode.FULL.verticalFraction
        )
        val scene = SingleEngineCartridgeLayer(
            context = context,
            cartridges = specs,
            initialSelectedIndex = initialSelectedIndex,
            language = appLanguage,
            gesture = mimiGesture,
            initialAssets = preparedAssets
        )
        singleEngineLayer = scene
        // A pending library content request is marked ready once its host layer exists.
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
            scene.insertionDock = CartridgeInsertionAlignment()
            scene.insertionDockOpacity = 0f
        }
        // Index 0 keeps the engine layer beneath every other child.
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
        // The field is cleared before release, so a repeated call returns at once.
        singleEngineLayer = null
        scene.release()
        removeView(scene)
    }

    private fun submitSingleEngineFrame(
        progress: Float,
        motion: Float,
        idleFloat: Float,
        overlayVisible: Boolean =
            (overlayLayerVisible && !detailPreviewVisible) || !carouselVisible
    ) {
        if (!useSingleEngineCarousel) return
        val cartridgeCount = cartridges.size
        // appliedIndex can be -1 or past the end after the list changes. No frame is submitted
        // then.
        if (appliedIndex !in 0 until cartridgeCount) return
        singleEngineLayer?.let { scene ->
            scene.submitFrame(
                cartridges = libraryRenderSpecs(),
                selectedIndex = appliedIndex,
                progress = progress,
                motion = motion,
                floatPhase = idleFloat,
                overlayVisible = overlayVisible,
                detailOffset = linkedDetailOffset()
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
        // No focused frame is submitted when the library visibility sync reports false.
        if (!syncSingleEngineLibraryVisibility()) return
        singleEngineLayer?.let { scene ->
            scene.submitPresentationFrame(
                CartridgePresentationCalculator.focusedFrame(
                    cartridges = libraryRenderSpecs(),
                    selectedIndex = appliedIndex,
                    centerTransform = centerTransform,
                    surroundingsAlpha = surroundingsAlpha
                )
            )
        }
    }

}
