package com.melravia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout

internal class LibraryDemoRoot(context: Context) : FrameLayout(context) {
    private val useSingleEngineCarousel: Boolean
    private val straightenInterpolator: PathInterpolator
    private val rushInterpolator: PathInterpolator
    private val returnTravelInterpolator: PathInterpolator
    private val returnLandingInterpolator: PathInterpolator
    private val returnPresentation: GameReturnPresentation
    private var launchFeedback: UiFeedbackOperation? = null
    private var normalRenderersActive = false
    private var launchTransitionRunning = false
    private var returnHandoffCommitted = false
    private var launchProgress = 0f
    private var launchStartFloatY = 0f
    private var launchAnimator: ValueAnimator? = null
    private var awaitingEmulatorReturn = false
    private var launchDispatching = false
    private var handoffCover: FrameLayout? = null
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private val idleFloatAnimator: ValueAnimator
    private val overlay: LibraryOverlayView
    private var cartridges: List<DemoCartridgeProfile>
    private val modelViews: List<CartridgeModelView>
    private var launchCancelButton: GameTransitionLoadingView? = null
    private var insertionLoading: CartridgeInsertionWaitingView? = null
    private var rearRevealDirection = 0f

    private companion object

    private var returnTransitionRunning = false

    private var returnProgress = 0f

    private fun startReturnTransition() {
        // Setting launchTransitionRunning below also blocks re-entry until this return ends;
        // without a laid-out size no frame could be placed.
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
            getTransitionModelView().visibility = View.VISIBLE
            // Views must keep rendering while their alpha is faded, or they would drop out
            // mid-transition.
            modelViews.forEach { it.setRenderWhenTransparent(true) }
        }
        // The first frame is placed before the cover is dismissed, so the view revealed under the
        // cover already matches progress 0.
        applyReturnFrame(0f)
        GameTransitionHandoff.dismiss(handoffCover, 220L)
        handoffCover = null
        launchAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (useSingleEngineCarousel) 220L else 680L
            interpolator = LinearInterpolator()
            addUpdateListener { returnProgress = it.animatedValue as Float; applyReturnFrame(returnProgress) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Cancelling also ends an animator, so an end from a superseded animator must
                    // not reset state that belongs to the newer one.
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
                    // Restore the carousel and hide the transition view by alpha first; it only
                    // goes GONE on the next frame, and its alpha returns to 1 so the next
                    // transition starts opaque.
                    postOnAnimation {
                        applyCarouselTransforms(0f, 0f)
                        getTransitionModelView().alpha = 0f
                        postOnAnimation {
                            getTransitionModelView().visibility = View.GONE
                            getTransitionModelView().alpha = 1f
                            modelViews.forEach { it.setRenderWhenTransparent(false) }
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

    private fun applyReturnFrame(progress: Float) {
        updateCartridgeLoading()
        // Loading state is refreshed even before layout; only the geometry needs a size.
        if (width == 0 || height == 0) return
        if (useSingleEngineCarousel) {
            singleEngineLayer?.setInsertionDockOpacity(0f)
            setBackgroundColor(LIGHT_THEME_BACKGROUND); overlay.alpha = 1f
            applyCarouselTransforms(0f, 0f); return
        }
        val eased = progress.coerceIn(0f, 1f)
        applyCarouselTransforms(0f, 0f)
        // Offsets are in 1280x720 reference units; a 2400x1080 view gives min(1.875, 1.5) = 1.5.
        val scale = minOf(width / 1280f, height / 720f)
        // Travel uses the first 84% of progress; for example, eased 0.42 feeds 0.5 to the
        // interpolator, and settle stays 0 after 0.84.
        val settle = 1f - returnTravelInterpolator.getInterpolation((eased / 0.84f).coerceIn(0f, 1f))
        // The reveal runs over the last 21%; for example, eased 0.895 feeds 0.5.
        val reveal = returnLandingInterpolator.getInterpolation(((eased - 0.79f) / 0.21f).coerceIn(0f, 1f))
        // From 0.79 onward the transition view is hidden and carousel slot 1 is shown, so the
        // model is drawn by exactly one view at a time.
        val commitHandoff = eased >= 0.79f
        // This reverses the end of the launch: 0.8808511 + 3.2151067 = 4.0959578 when settle is 1,
        // shrinking to 0.8808511 when settle is 0.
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
        getTransitionModelView().apply {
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
        // The flag makes stopRendering run once per return, even though every frame past 0.79
        // satisfies commitHandoff.
        if (commitHandoff && !returnHandoffCommitted) { returnHandoffCommitted = true; getTransitionModelView().stopRendering() }
        overlay.alpha = returnLandingInterpolator.getInterpolation(((eased - 0.30f) / 0.54f).coerceIn(0f, 1f))
    }

    private fun applyLaunchFrame(progress: Float) {
        updateCartridgeLoading(); if (width == 0 || height == 0) return
        if (getSlotInsertionExperiment()) {
            applyInsertionPreparation(straightenInterpolator.getInterpolation(progress.coerceIn(0f, 1f)))
            singleEngineLayer?.setInsertionDockY(GameTransitionHandoff.insertionLayout.slotY)
            singleEngineLayer?.setInsertionDockOpacity(straightenInterpolator.getInterpolation(progress.coerceIn(0f, 1f)))
        } else {
        val eased = progress.coerceIn(0f, 1f); applyCarouselTransforms(0f, 0f)
        val scale = minOf(width / 1280f, height / 720f)
        // The straighten happens in the first 25% of the launch.
        val settle = straightenInterpolator.getInterpolation((eased / 0.25f).coerceIn(0f, 1f))
        // The rush runs from 0.32 to 0.95; eased 0.635 feeds 0.5.
        val rush = rushInterpolator.getInterpolation(((eased - 0.32f) / 0.63f).coerceIn(0f, 1f))
        // Short squash pulse between 25% and 32% of the launch, before the rush starts.
        val rubber = if (eased < 0.25f) 0f
        else if (eased < 0.29f) (eased - 0.25f) / 0.04f
        else if (eased < 0.32f) 1f - (eased - 0.29f) / 0.03f else 0f
        // At the squash peak (eased 0.29) the start scale is 0.8808511 * 0.988; with rush at 1 it
        // reaches 4.0959578, matching the return's start.
        val launchModelScale = (1f - rubber * 0.012f) * 0.8808511f + 3.2151067f * rush
        // Carousel chrome fades linearly from 1 at eased 0.32 to 0 at 0.78.
        val chrome = 1f - ((eased - 0.32f) / 0.46f).coerceIn(0f, 1f)
        val gamePermission = rushInterpolator.getInterpolation(((eased - 0.40f) / 0.48f).coerceIn(0f, 1f))
        // The background goes fully to the game colour between eased 0.40 and 0.88.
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
        getTransitionModelView().apply {
            visibility = View.VISIBLE; pivotX = width / 2f; pivotY = height * 0.54f
            cameraDistance = 8500f * resources.displayMetrics.density
            scaleX = launchModelScale; scaleY = launchModelScale; rotationY = 0f; rotation = 10f * (1f - settle); translationX = 0f
            // The idle float offset fades out with settle, so the model starts where it was
            // floating.
            translationY = (launchStartFloatY * (1f - settle) + -5f + 56f * rush) * scale
            alpha = 1f; translationZ = 2_000f
            setModelTilt(-5f * (1f - settle), 9f * (1f - settle), 18f * (1f - settle), -14f * (1f - settle))
        }
        modelViews.forEachIndexed { index, view -> view.alpha = if (index == 1) 0f else view.alpha * chrome }
        overlay.alpha = 1f - ((eased - 0.34f) / 0.44f).coerceIn(0f, 1f) }
    }

    private fun applyInsertionPreparation(progress: Float) {
        val prepare = progress.coerceIn(0f, 1f); val inverse = 1f - prepare
        val layout = GameTransitionHandoff.insertionLayout
        getInsertionSlot().alpha = 0f; getInsertionSlot().setReveal(prepare)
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
        // The overlay fades with the card only during a return; during a launch it stays hidden.
        overlay.alpha = if (returnTransitionRunning) inverse else 0f
    }

    private fun startNormalRenderers(prewarm: Boolean = false) {
        // The single-engine path has no active check and always calls startRendering.
        if (useSingleEngineCarousel) { singleEngineLayer?.startRendering(); normalRenderersActive = true; return }
        if (normalRenderersActive) return
        modelViews.forEach { it.setRenderWhenTransparent(prewarm) }
        modelViews.forEach { it.startRendering() }
        // Staging renders while transparent only when prewarming and a rear reveal direction is
        // set.
        getStagingModelView().setRenderWhenTransparent(prewarm && rearRevealDirection != 0f)
        getStagingModelView().startRendering()
        normalRenderersActive = true
    }

    private fun stopNormalRenderers() {
        if (useSingleEngineCarousel) { singleEngineLayer?.stopRendering(); normalRenderersActive = false; return }
        if (!normalRenderersActive) return
        modelViews.forEach { it.stopRendering() }
        modelViews.forEach { it.setRenderWhenTransparent(false) }
        getStagingModelView().stopRendering()
        getStagingModelView().setRenderWhenTransparent(false)
        normalRenderersActive = false
    }

    private fun launchEmulatorActivity(index: Int, title: String, coreId: String, fromStart: Boolean, saveIndex: Int) {
        // An out-of-range index or a cartridge without realGame launches nothing.
        cartridges.getOrNull(index)?.realGame?.let { game ->
            val requestedSave = saveIndex.takeIf { !fromStart && ManualSaveSlotPolicy.isValid(it) }
            val rawInsertionSpec = GameTransitionHandoff.insertionSpec
            // With an insertion spec the feedback is transferred; otherwise it is ended without
            // the insertion step.
            if (rawInsertionSpec != null) {
                UiFeedback.transfer(launchFeedback)
            } else {
                UiFeedback.find(context)?.withoutInsertion(this, launchFeedback)
            }
            context.startActivity(Intent(context, EmulatorActivity::class.java).apply {
                putExtra("gameId", game.id); putExtra("title", title); putExtra("romUri", game.romUri); putExtra("coreId", coreId)
                putExtra("skipAutoState", fromStart)
                // fromStart wins over a requested save.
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
}
