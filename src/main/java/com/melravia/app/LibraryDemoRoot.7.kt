package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

internal class LibraryDemoRoot(context: Context) : FrameLayout(context) {
    private companion object

    private val useSingleEngineCarousel = CartridgeRenderBackendPolicy.useSingleEngineCarousel(
        Build.VERSION.SDK_INT,
        Build.VERSION.CODENAME,
    )
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private var cartridgeReadyWatching = false
    private var cartridgeReadyGeneration = 0
    private var firstUiFrameDrawn = false
    private var renderingRequested = false
    private lateinit var singleEngineStartupRunnable: Runnable

    private val settingsStore = AppSettingsStore(context)
    private var launchHostForeground = false
    /**
     * Unsupported games are moved after supported ones. Because sortedBy is stable, order within
     * each group is kept.
     */
    private var cartridges: List<DemoCartridgeProfile> = CartridgeDisplayCatalog.profilesForPresentation(
        GameLoader.loadAll(context, includeUnsupported = true)
        .sortedBy { if (it.entry.isSupported) 0 else 1 },
        settingsStore.load().selectedGameId,
    )
    private val libraryContentReadiness = LibraryContentReadiness(
        cartridges.map { it.gameId },
        LIBRARY_CONTENT_READY_TIMEOUT_MS,
    )
    private val initialAssetPreparation = CartridgeInitialAssetPreparation()
    private val modelViews = List(3) { CartridgeModelView(context) }
    private var appliedIndex = 0
    private var carouselProgress = 0f
    private var carouselMotion = 0f
    private var carouselVisible = false
    private var overlayLayerVisible = false
    private var detailPreviewVisible = false
    private var cartridgeContentReady = false
    private var launchTransitionRunning = false
    private var awaitingEmulatorReturn = false
    private var returnTransitionRunning = false
    private var returnFrameFailed = false
    private var emulatorDispatched = false
    private var idleFloatPhase = 0f
    private var rearRevealDirection = 0f
    private var rearRevealProgress = 1f
    private var rearRevealReady = true
    private var rearRevealProfile: DemoCartridgeProfile? = null

    /**
     * One full sine cycle every 3.9 s, giving a bob of ±6.4 stage units.
     */
    private val idleFloatAnimator = ValueAnimator.ofFloat(0f, PI.toFloat() * 2f).apply {
        duration = 3_900L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            idleFloatPhase = it.animatedValue as Float
            if (useSingleEngineCarousel) applyCarouselTransforms(carouselProgress, carouselMotion)
            else applyIdleFloatTransform()
        }
    }
    private var launchAnimator: ValueAnimator? = null

    private fun applyCarouselTransforms(progress: Float, motion: Float) {
        if (useSingleEngineCarousel && !syncSingleEngineLibraryVisibility()) return
        if (cartridges.isEmpty()) {
            if (!useSingleEngineCarousel) {
                for (view in modelViews) {
                    view.alpha = 0f
                    view.visibility = GONE
                }
                getStagingModelView().alpha = 0f
                getStagingModelView().visibility = GONE
            }
            return
        }
        // Before layout the scale below would be 0, and dividing by it would give NaN or infinite
        // positions, so transforms wait for a real size.
        if (width == 0 || height == 0) return
        // An overlay without a detail preview hides every card. Transparent rendering is turned
        // off so hidden cards are not drawn.
        if (!useSingleEngineCarousel && overlayLayerVisible && !detailPreviewVisible) {
            for (view in modelViews) {
                view.alpha = 0f
                view.visibility = INVISIBLE
                view.setRenderWhenTransparent(false)
            }
            getStagingModelView().alpha = 0f
            getStagingModelView().visibility = INVISIBLE
            getStagingModelView().setRenderWhenTransparent(false)
            return
        }
        if (useSingleEngineCarousel) {
            // Same thresholds as the transforming check, negated. The idle bob is applied only
            // once the carousel has settled.
            val settled = !(abs(progress) > 0.008f) && !(abs(motion) > 0.035f)
            submitSingleEngineFrame(
                progress,
                motion,
                if (settled && carouselVisible && (!overlayLayerVisible || detailPreviewVisible))
                    sin(idleFloatPhase) * 6.4f else 0f,
            )
            return
        }
        // The three-anchor layout below maps one cartridge to each view. Smaller libraries go
        // through CartridgePresentationCalculator instead.
        if (cartridges.size < 3) {
            applySmallLibraryTransforms(progress, motion)
            return
        }
        updateRearRevealProgress(progress)
        val transforming = abs(progress) > 0.008f || abs(motion) > 0.035f
        // Layout is authored against a 1280x720 stage, centered in the view.
        val scale = min(width / 1280f, height / 720f)
        val centerX = ((width / scale - 1280f) / 2f + 640f) * scale
        val centerY = ((height / scale - 720f) / 2f + 326f) * scale
        val anchors = floatArrayOf(-1f, 0f, 1f)
        // The view whose anchor is closest to progress is primary. On a tie the lower index wins,
        // because minByOrNull keeps the first minimum.
        val primaryIndex = anchors.indices.minByOrNull { abs(anchors[it] - progress) } ?: 1
        modelViews.forEachIndexed { index, view ->
            val offset = anchors[index] - progress
            val distance = abs(offset)
            val nearness = distance.coerceIn(0f, 1f)
            // Overflow is distance beyond the neighbour slot. At offset 1.5, slotX = 0.5 * 245 +
            // 452 = 574.5, and fade = 1 - 0.5 / 0.42 clamps to 0. A card is fully gone 0.42 slots
            // past its neighbour.
            val overflow = (distance - 1f).coerceAtLeast(0f)
            val closeness = 1f - nearness
            val focus = closeness.pow(1.55f)
            val spread = nearness.pow(0.76f)
            val slotX = if (distance <= 1f) sign(offset) * spread * 452f
            else sign(offset) * (overflow * 245f + 452f)
            // Motion is clamped to ±2.2. The focused card takes the full sway and a fully distant
            // card takes 22% of it.
            val sway = motion.coerceIn(-2.2f, 2.2f) * (0.78f * focus + 0.22f)
            val idleFloat =
                if (index == primaryIndex && !transforming && (carouselVisible && (!overlayLayerVisible || detailPreviewVisible)))
                    sin(idleFloatPhase) * 6.4f
                else 0f
            // The focused card is 1.15 + 0.92 = 2.07, and a neighbour at distance 1 is 0.92. The
            // floor of 0.34 stops far overflow from shrinking or inverting a card.
            val viewScale = (focus * 1.15f + 0.92f - 0.16f * overflow).coerceAtLeast(0.34f)
            val fade = (1f - overflow / 0.42f).coerceIn(0f, 1f)
            val targetX = (slotX + linkedDetailOffset()) * scale + centerX
            val targetY = (24f * nearness - 5f * focus + abs(sway) * 1.8f + idleFloat) * scale + centerY
            // Smoothstep of the fade factor.
            val alpha = fade * fade * (3f - fade * 2f)
            val yaw = -offset.coerceIn(-1.1f, 1.1f) * 7f + 1.15f * sway
            val roll = -offset.coerceIn(-1.1f, 1.1f) * 1.05f + 0.28f * sway
            view.pivotX = view.width / 2f
            view.pivotY = view.height * 0.54f
            // Scaling the camera distance by density keeps the perspective the same across screen
            // densities.
            view.cameraDistance = resources.displayMetrics.density * 8500f
            view.translationX = targetX - centerX
            view.translationY = targetY - centerY
            view.scaleX = viewScale
            view.scaleY = viewScale
            view.rotationY = yaw
            view.rotation = roll + 10f * focus
            view.setModelTilt(
                offset.coerceIn(-1.2f, 1.2f) * -10f + 3.5f - 8.5f * focus + sway * 2.2f,
                2.5f * nearness + -0.45f + 9.45f * focus - abs(sway) * 0.5f,
                offset.coerceIn(-1.2f, 1.2f) * -1.8f - 0.08f + 18.08f * focus + 0.65f * sway,
                -14f * focus,
            )
            view.setRenderPriority(index == primaryIndex, transforming)
            view.setFrostedPreview(false)
            // An overlay without a detail preview hides the card through alpha while leaving its
            // visibility unchanged.
            view.alpha = if (overlayLayerVisible && !detailPreviewVisible) 0f else alpha
            view.translationZ = (220f * focus + 32f * closeness) * scale
            view.visibility = if (carouselVisible) VISIBLE else GONE
        }
        // The staging view is shown only while a rear reveal with a chosen cartridge is active.
        if (rearRevealDirection == 0f || rearRevealProfile == null) {
            getStagingModelView().alpha = 0f
            return
        }
        applyAnticipatedRearCard(getStagingModelView(), rearRevealDirection, rearRevealProgress, centerX, centerY, scale)
    }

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
                view.setRenderWhenTransparent(false)
            } else {
                val transform = presented.transform
                view.pivotX = view.width / 2f
                view.pivotY = view.height * 0.54f
                view.cameraDistance = resources.displayMetrics.density * 8500f
                // The calculator works in stage coordinates, so the stage centre (640, 326) is
                // subtracted to get a translation.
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
        getStagingModelView().alpha = 0f
        getStagingModelView().visibility = GONE
        getStagingModelView().setRenderWhenTransparent(false)
    }

    private fun applyIdleFloatTransform() {
        if (useSingleEngineCarousel) {
            submitSingleEngineFrame(carouselProgress, carouselMotion, sin(idleFloatPhase) * 6.4f)
            return
        }
        if (width == 0 || height == 0 || modelViews.size < 2) return
        val scale = min(width / 1280f, height / 720f)
        // Only the middle view floats. The -5 matches the focused card's baseline (-5 * focus with
        // focus 1 and nearness 0).
        modelViews[1].translationY = (sin(idleFloatPhase) * 6.4f + -5f) * scale
    }

    /**
     * A reveal starts only past 0.42 of a swipe. The remaining 0.58 maps onto 0..1, so progress
     * 0.71 gives (0.71 - 0.42) / 0.58 = 0.5.
     */
    private fun updateRearRevealProgress(progress: Float) {
        val direction = when {
            progress > 0.42f -> 1f
            progress < -0.42f -> -1f
            else -> 0f
        }
        if (direction == 0f) {
            getStagingModelView().alpha = 0f
            getStagingModelView().setRenderWhenTransparent(false)
            rearRevealProgress = 1f
            rearRevealDirection = 0f
            rearRevealReady = true
            rearRevealProfile = null
            return
        }
        // The card two slots away is staged behind the carousel while swiping.
        val profile = cartridges[wrappedGameIndex(appliedIndex + if (direction > 0f) 2 else -2)]
        // The same target is already staged, so only the reveal amount changes and the card is not
        // rebound.
        if (rearRevealDirection == direction && rearRevealProfile?.gameId == profile.gameId) {
            rearRevealProgress = ((abs(progress) - 0.42f) / 0.58f).coerceIn(0f, 1f)
            // Keep drawing while transparent until the first frame is presented and the reveal is
            // complete.
            getStagingModelView().setRenderWhenTransparent(!rearRevealReady || rearRevealProgress < 1f)
            return
        }
        val stagingModelView = getStagingModelView()
        rearRevealDirection = direction
        rearRevealProfile = profile
        // No wait is needed when the staging view already presents this game. Otherwise the card
        // stays at alpha 0 until its first frame.
        rearRevealReady = stagingModelView.presentedGameId == profile.gameId
        stagingModelView.alpha = 0f
        stagingModelView.setRenderWhenTransparent(true)
        bindCartridgeAppearance(stagingModelView, profile)
        if (!rearRevealReady) {
            // By the time the frame lands, the reveal may target another game, or the staging view
            // may have been swapped or rebound. Any of these makes the callback do nothing.
            stagingModelView.runAfterNextPresentedFrame {
                if (rearRevealProfile?.gameId == profile.gameId &&
                    getStagingModelView() === stagingModelView &&
                    stagingModelView.boundGameId == profile.gameId
                ) {
                    rearRevealReady = true
                    applyCarouselTransforms(carouselProgress, carouselMotion)
                }
            }
        }
        rearRevealProgress = ((abs(progress) - 0.42f) / 0.58f).coerceIn(0f, 1f)
        getStagingModelView().setRenderWhenTransparent(!rearRevealReady || rearRevealProgress < 1f)
    }

    private fun applyAnticipatedRearCard(
        modelView: CartridgeModelView,
        direction: Float,
        progress: Float,
        centerX: Float,
        centerY: Float,
        scale: Float,
    ) {
        // The scale runs from 0.88 * 0.92 ≈ 0.81 at the start of the reveal to 0.92 when it is
        // complete.
        val viewScale = (0.12f * progress + 0.88f) * 0.92f
        modelView.pivotX = modelView.width / 2f
        modelView.pivotY = modelView.height * 0.54f
        modelView.cameraDistance = resources.displayMetrics.density * 8500f
        // The card starts 34 stage units further out and slides in to the 452 slot as the reveal
        // completes.
        modelView.translationX = 452f * direction * scale + (1f - progress) * direction * 34f * scale
        modelView.translationY = scale * 24f
        modelView.scaleX = viewScale
        modelView.scaleY = viewScale
        val mirrored = -direction
        modelView.rotationY = 7f * mirrored
        modelView.rotation = mirrored * 1.05f
        modelView.setModelTilt(-10f * direction + 3.5f, 2.05f, direction * -1.8f - 0.08f, 0f)
        modelView.setRenderPriority(false, true)
        // Alpha peaks at 0.58 and stays 0 until the staged model has presented a frame.
        modelView.alpha = if (rearRevealReady) progress * 0.58f else 0f
        modelView.translationZ = 0f
        // Unlike the carousel cards, the rear card is hidden under any overlay, even one with a
        // detail preview.
        modelView.visibility = if (!carouselVisible || overlayLayerVisible) GONE else VISIBLE
    }

    private fun finishRearReveal() {
        // The single-engine path does not drive the staging view, so only the reveal state is
        // reset.
        if (!useSingleEngineCarousel) {
            getStagingModelView().alpha = 0f
            getStagingModelView().setRenderWhenTransparent(false)
        }
        rearRevealProgress = 1f
        rearRevealDirection = 0f
        rearRevealReady = true
        rearRevealProfile = null
    }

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
        // Act only on a change. The generation bump and the stop in watching separate readiness
        // checks of the old state from the new one.
        if (layer != null && shouldShow != layer.isPresentationVisible) {
            // Content readiness restarts whenever the library reappears, except during a launch or
            // while waiting for the emulator to return.
            if (shouldShow && !launchTransitionRunning && !awaitingEmulatorReturn) {
                cartridgeContentReady = false
            }
            cancelLibraryContentTimeout()
            cartridgeReadyGeneration++
            cartridgeReadyWatching = false
            layer.isPresentationVisible = shouldShow
        }
        return shouldShow
    }

    private fun setCarouselVisible(visible: Boolean) {
        carouselVisible = visible
        syncBackgroundTiltSource()
        // With no cartridges the idle animator never runs.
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

    private fun beginInitialAssetRead() {
        // A null generation means no new read is started by this call.
        val generation = initialAssetPreparation.begin() ?: return
        val assets = libraryRenderSpecs().map { it.modelAsset }
        val source = CartridgeAssetSource(context)
        cartridgeContentReady = false
        updateCartridgeLoading()
        Thread({
            // Any exception from the read is captured in the result rather than escaping the
            // thread.
            val result = runCatching { CartridgeInitialAssets.read(assets, source::read) }
            // Completion is handled on the UI thread through post.
            post {
                // A newer read may have superseded this one.
                if (!initialAssetPreparation.complete(generation, result)) return@post
                if (result.isSuccess) {
                    // Startup runs here only once rendering is requested, the view is attached and
                    // the first UI frame has been drawn.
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

    private fun retryInitialCartridgeAssets() {
        // After a return-frame failure or a timeout, assets that were read successfully are
        // reused. Only rendering restarts, and no second read is made.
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
            // Invalidating clears the failure, so the scheduled startup can begin a fresh read.
            initialAssetPreparation.invalidate()
            updateCartridgeLoading()
            scheduleSingleEngineStartup()
        }
    }

    private fun handleInitialAssetReadFailure() {
        // Failures are acted on only while the launch host is in the foreground.
        if (!launchHostForeground) return
        // Before dispatch, the launch is abandoned with the failure text. After dispatch, while
        // waiting to return, the return transition is played instead.
        if (launchTransitionRunning && !returnTransitionRunning && !emulatorDispatched && launchAnimator == null) {
            GameTransitionHandoff.setFailure(initialAssetFailureText())
            cancelPendingLaunch()
        } else if (awaitingEmulatorReturn && emulatorDispatched && !returnTransitionRunning) {
            startReturnTransition()
        }
        updateCartridgeLoading()
    }
}
