package com.melravia.app

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

// Search layout is designed on a 1280x720 canvas that is scaled to fit the view.
private const val SEARCH_SCREEN_W = 1280f
private const val SEARCH_SCREEN_H = 720f
private const val SEARCH_LEFT = 168f
private const val SEARCH_BOX_TOP = 112f
private const val SEARCH_BOX_RIGHT = 1112f
private const val SEARCH_BOX_BOTTOM = 170f

internal class LibraryDemoRoot(context: Context) : FrameLayout(context) {
    private val returnPresentation = GameReturnPresentation()
    private val initialAssetPreparation = CartridgeInitialAssetPreparation(
        context = context,
        providers = {
            cartridges.map { profile ->
                DemoCartridgeCatalog.model(context, profile)
            }
        },
        posterLoader = { provider -> provider.loadPoster() },
        renderPreparer = { provider -> provider.prepare() },
    )
    private var searchLayoutScale = 0f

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

    private fun syncBackgroundTiltSource() {
        // The single-engine carousel draws its own background, so tilt is paused while it is
        // visible, unless the overlay shows the detail preview.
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

    private fun awaitLibraryReturnFrame(
        waitForCartridge: (
            condition: () -> Boolean,
            ready: () -> Unit,
        ) -> Unit,
    ) {
        // Only one return timeout may be pending; a new request drops the old one.
        cancelReturnFrameTimeout()
        val request = returnPresentation.begin(
            carouselVisible = carouselVisible,
            overlayVisible = overlayLayerVisible,
            detailPreviewVisible = detailPreviewVisible,
        )
        // The return pose starts from progress 0 before any frame is awaited.
        applyReturnFrame(0f)
        // This rechecks that this request is still the live one. A stop, a started transition or a
        // newer request makes it false.
        val current: () -> Boolean = {
            launchHostForeground &&
                isAttachedToWindow &&
                awaitingEmulatorReturn &&
                !returnTransitionRunning &&
                returnPresentation.isPending(request)
        }
        val ready = {
            postOnAnimation {
                // The state may change between the presented frame and this animation callback, so
                // it is checked again. onFrame accepts a request only once.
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
        // Only the cartridge frame comes from the renderer; other frames just need one UI draw.
        if (request.frame == GameReturnFrame.CARTRIDGE) {
            if (useSingleEngineCarousel) {
                // If the single-engine layer never presents within 8 s, the return proceeds
                // anyway. Rendering is stopped and the failure is marked, so the library is not
                // left stuck behind the handoff.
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

    fun startRendering() {
        launchHostForeground = true
        // The app came back from the emulator without a handoff image, so there is nothing to
        // animate from. All launch and return state is reset straight to the idle carousel.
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
                modelViews.forEach { it.setRenderWhenTransparent(false) }
            }
            applyCarouselTransforms(0f, 0f)
            setBackgroundColor(LIGHT_THEME_BACKGROUND)
            showLaunchFailureIfNeeded()
            (context as? LibraryDemoActivity)?.requestSaveFailureNoticeCheck()
        }
        // The preparation deadline is paused while in the background, so that time does not count
        // toward the timeout.
        launchPreparationDeadline.resume(SystemClock.uptimeMillis())
        armLaunchPreparationTimeout()
        syncBackgroundTiltSource()
        // With no cartridges there is nothing to render or animate.
        if (cartridges.isEmpty()) {
            return
        }
        // The launch never reached the emulator, so it is resumed rather than treated as a return.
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
        if (awaitingEmulatorReturn && GameTransitionHandoff.returning) {
            GameTransitionHandoff.returning = false
            handoffCover?.let { (it.parent as? ViewGroup)?.removeView(it) }
            // The returning image is turned into a cover once and then cleared, so it is not
            // reused.
            handoffCover = (context as? Activity)?.let(GameTransitionHandoff::cover)
            GameTransitionHandoff.image = null
        }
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
            // The layer is created lazily; startup is deferred rather than blocking this call.
            if (layer == null) {
                scheduleSingleEngineStartup()
                return
            }
            layer.startRendering()
            // An insertion launch that was paused before its animator started resumes alignment.
            // It reuses the timeout that is already armed.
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
                // The capture surface must sit below the UI while the library frame is awaited.
                layer.transitionCaptureSurface.setZOrderOnTop(false)
                awaitLibraryReturnFrame { current, ready ->
                    layer.runAfterNextPresentedFrame(current = current, ready = ready)
                }
                return
            }
            if (!idleFloatAnimator.isStarted) {
                idleFloatAnimator.start()
            }
            post { updateModelVisibility() }
            return
        }
        transitionModelView.startRendering()
        if (awaitingEmulatorReturn) {
            startNormalRenderers(prewarm = true)
            transitionModelView.visibility = View.VISIBLE
            awaitLibraryReturnFrame { current, ready ->
                transitionModelView.runAfterNextRenderedFrame {
                    // The frame callback can arrive after the request went stale, so ready runs
                    // only while it is still current.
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

    fun stopRendering() {
        launchHostForeground = false
        if (useSingleEngineCarousel) {
            cartridgeContentReady = false
        }
        syncBackgroundTiltSource()
        // Bumping the generation makes pending alignment callbacks from before the stop ignore
        // themselves.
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
            // The pending startup is removed and its flag cleared, so a later start can post it
            // again.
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

    fun releaseRendering() {
        // Asset preparation is invalidated first, so late results are dropped.
        // launchReadGeneration does the same for pending launch reads.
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
            // The layer is released only after stopRendering has halted it.
            releaseSingleEngineLayer()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Single-engine startup waits for the first UI frame, so the library chrome appears before
        // the engine loads.
        if (useSingleEngineCarousel && !firstUiFrameDrawn) {
            firstUiFrameDrawn = true
            scheduleSingleEngineStartup()
        }
    }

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
            // The flag keeps repeated draws and starts from posting the 250 ms startup more than
            // once.
            singleEngineStartupPosted = true
            postDelayed(singleEngineStartupRunnable, 250L)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        layoutModelViews(width, height)
        // Idle shows the carousel or detail pose. A launch that has not yet reached the emulator
        // keeps its launch frame. Anything later is a return and uses returnProgress.
        when {
            !launchTransitionRunning && !awaitingEmulatorReturn -> {
                if (detailPreviewVisible) applyDetailPreviewTransform() else applyCarouselTransforms(carouselProgress)
            }
            !returnTransitionRunning && (!awaitingEmulatorReturn || !emulatorDispatched) ->
                applyLaunchFrame(launchProgress)
            else -> applyReturnFrame(returnProgress)
        }
        layoutSearchEditor(width, height)
        layoutSearchInteractionViews(width, height)
        // Re-showing the popup repositions it for the new bounds.
        if (detailPreviewVisible && linkedDetail.popup.isShowing) linkedDetail.show(this)
    }

    private fun layoutSearchEditor(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        // The 1280x720 design canvas is scaled to fit inside the view and centred. For a 1920x1200
        // view, scale = min(1.5, 1.667) = 1.5, insetX = 0 and insetY = (800 - 720) / 2 = 40, so
        // the box top lands at (112 + offsetY + 40) * 1.5.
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
        // Pixel units ignore the user's font scale, so it is multiplied in here by hand.
        searchEditor.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            16f * scale * resources.configuration.fontScale,
        )
    }

    private fun layoutSearchInteractionViews(width: Int, height: Int) {
        if (width == 0 || height == 0) return
        val scale = min(width / 1280f, height / 720f)
        val insetX = (width / scale - 1280f) / 2f
        val insetY = (height / scale - 720f) / 2f
        val offset = overlay.searchContentOffsetY()
        // Focus backgrounds and result targets depend on scale, so they are rebuilt only when it
        // really changes. The initial 0f makes the first real layout rebuild them.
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
            // These children are placed by hand, so they are measured to the exact rect first.
            // Otherwise their measured size could disagree with their bounds.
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
                // Multiplying by density and dividing by scale maps a dp value onto the 1280x720
                // canvas.
                it * resources.displayMetrics.density / scale
            },
        )
        layout(searchEmptyClearTarget, RectF(520f, 310f + offset, 760f, 362f + offset))
    }
}
