package com.melravia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.hardware.input.InputManager
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.melravia.app.ui.LibraryLinkedDetailPanel
import kotlin.math.abs

internal class LibraryDemoRoot(context: Context) : FrameLayout(context) {
    private lateinit var appLanguage: UiLanguage

    private val gameLibrary = GameLibrary(context)
    private lateinit var overlay: LibraryOverlayView

    /**
     * Holds only GBA entries, in display order; selectedDemoIndex indexes this list.
     */
    private var cartridges = readDisplayCartridges()
    private fun readDisplayCartridges(): List<DemoCartridgeProfile> =
        gameLibrary.inDisplayOrder()
            .filter { it.platform.equals("GBA", ignoreCase = true) }
            .map(::realCartridgeProfile)

    private var emptyLibraryTilt: CartridgeTiltController? = null
    private var detailFeedback: UiFeedbackOperation? = null
    private var stopCoverObservation: (() -> Unit)? = null
    private val renderCoverRevisions = mutableMapOf<String, Long>()

    private val inputManager: InputManager? = context.getSystemService(InputManager::class.java)
    private lateinit var inputDeviceListener: InputManager.InputDeviceListener
    private var inputDeviceListenerRegistered = false
    private lateinit var initialAssetPreparation: CartridgeInitialAssetPreparation
    private var searchLayoutScale = 1f

    private lateinit var studioIblBytesDelegate: Lazy<ByteArray>
    private val studioIblBytes: ByteArray
        get() = studioIblBytesDelegate.value

    private var stagingModelViewBacking: CartridgeModelView? = null
    /**
     * Reading while the backing field is null throws IllegalStateException.
     */
    private var stagingModelView: CartridgeModelView
        get() = checkNotNull(stagingModelViewBacking) { "Legacy staging renderer is disabled" }
        set(value) {
            stagingModelViewBacking = value
        }

    /**
     * Created on first use and added at 1×1, hidden, with a high translationZ so it draws above
     * its siblings.
     */
    private val transitionModelView: CartridgeModelView by lazy {
        CartridgeModelView(context, studioIblBytes).apply {
            visibility = View.GONE
            translationZ = 2000f
            this@LibraryDemoRoot.addView(this, FrameLayout.LayoutParams(1, 1))
        }
    }

    private lateinit var insertionSlotDelegate: Lazy<CartridgeInsertionSlotView>
    private val insertionSlot: CartridgeInsertionSlotView
        get() = insertionSlotDelegate.value

    private val linkedDetailDelegate = lazy {
        LibraryLinkedDetailPanel(
            context,
            appLanguage,
            { gameId, operation -> overlay.performLinkedDetailAction(gameId, operation) },
            { gameId, title ->
                val index = cartridges.indexOfFirst { it.gameId == gameId }
                // Title edits apply only when the layout accepts the action for the selected game
                // and the game is still in this list.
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
    private val linkedDetail: LibraryLinkedDetailPanel
        get() = linkedDetailDelegate.value
    private var detailPreviewVisible = false
    private var selectedDemoIndex = 0

    fun handleControllerKey(event: KeyEvent): Boolean = overlay.handleControllerKey(event)
    fun handleControllerMotion(event: MotionEvent): Boolean = overlay.handleControllerMotion(event)

    fun refreshCoverVisuals() {
        val profilesByGameId = gameLibrary.all().associateBy(GameEntry::id)
        var changed = false
        cartridges = cartridges.map { profile ->
            val game = profilesByGameId[profile.gameId] ?: return@map profile
            // Only a changed cover path replaces the profile. Masking keeps the revision
            // non-negative: a hashCode of -5 becomes 2147483643.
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
        // Model visibility is recomputed only when at least one cover path changed and the overlay
        // allows it.
        if (changed && overlay.canRefreshCovers()) updateModelVisibility()
        refreshLinkedDetail()
    }
    private fun refreshLinkedDetail() {
        if (!detailPreviewVisible) return
        overlay.linkedDetailContent()?.let(linkedDetail::bind)
    }

    private var linkedDetailAnimator: ValueAnimator? = null
    private var linkedDetailProgress = 0f
    private var launchAfterDetailClose: (() -> Unit)? = null
    private var launchTransitionRunning = false
    private var awaitingEmulatorReturn = false
    private var carouselProgress = 0f
    private var carouselMotion = 0f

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
        // With animators disabled, or while a launch transition runs or the emulator has not yet
        // returned, the panel jumps straight to its target and any pending launch runs at once.
        if (
            !ValueAnimator.areAnimatorsEnabled() ||
            launchTransitionRunning ||
            awaitingEmulatorReturn
        ) {
            applyLinkedDetailProgress(target, open)
            if (!open) {
                linkedDetail.close()
                // Cleared before invoking so the launch runs once, even if the callback reopens or
                // closes the detail.
                launchAfterDetailClose?.let {
                    launchAfterDetailClose = null
                    it()
                }
            }
            return
        }

        linkedDetailAnimator = ValueAnimator.ofFloat(linkedDetailProgress, target).apply {
            // Duration scales with the distance left, so a reversal mid-way stays proportional:
            // opening from 0.5 takes 380 × 0.5 = 190 ms. The 1 ms floor keeps a zero distance from
            // producing a zero duration.
            duration = ((if (open) 380 else 340) * abs(target - linkedDetailProgress))
                .toLong()
                .coerceAtLeast(1L)
            interpolator = TimeInterpolator { input ->
                LibraryLinkedDetailLayout.ease(input)
            }
            addUpdateListener { applyLinkedDetailProgress(it.animatedValue as Float, open) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // cancel() still delivers onAnimationEnd, so only the animator still stored
                    // here may apply the final state; a replaced or detached one returns without
                    // touching progress or the pending launch.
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

    private fun applyLinkedDetailProgress(progress: Float, open: Boolean) {
        linkedDetailProgress = progress
        overlay.setLinkedDetailProgress(progress)
        linkedDetail.progress(progress, open)
        // The 0.001 threshold skips the initial zero frame; feedback is requested only while
        // opening with the popup already showing.
        if (open && progress > 0.001f && linkedDetail.popup.isShowing) {
            UiFeedback.find(context)?.emit(
                this,
                UiFeedbackEvent.DETAIL_OPEN,
                detailFeedback,
            )
        }
        overlay.invalidate()
        // Carousel transforms are left alone while a launch transition or emulator return owns
        // them.
        if (!launchTransitionRunning && !awaitingEmulatorReturn) {
            applyCarouselTransforms(carouselProgress, carouselMotion)
        }
    }
    private fun linkedDetailOffset(): Float =
        if (width > 0 && height > 0) {
            LibraryLinkedDetailLayout.offset(width, height, linkedDetailProgress)
        } else {
            0f
        }

    /**
     * Null when the index is outside the list, including an empty library.
     */
    fun selectedGameId(): String? = cartridges.getOrNull(selectedDemoIndex)?.gameId

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        syncBackgroundTiltSource()
        stopCoverObservation = CoverFlowStore(context).observe { _, state ->
            post {
                // The post runs later, so the view may have been detached in between.
                if (!isAttachedToWindow) return@post
                if (state.state == CoverFlowState.COMPLETE) {
                    refreshCoverVisuals()
                } else {
                    overlay.invalidate()
                }
            }
        }
        refreshCoverVisuals()
        // The flag keeps repeated attach cycles from registering the same listener twice and pairs
        // with the unregister on detach.
        if (!inputDeviceListenerRegistered) {
            inputManager?.registerInputDeviceListener(inputDeviceListener, null)
            inputDeviceListenerRegistered = true
        }
    }

    override fun onDetachedFromWindow() {
        emptyLibraryTilt?.setActive(false)
        initialAssetPreparation.invalidate()
        stopCoverObservation?.invoke()
        stopCoverObservation = null
        linkedDetailAnimator?.let {
            linkedDetailAnimator = null
            it.cancel()
        }
        // A launch queued behind the closing panel is dropped so it cannot fire after detach.
        launchAfterDetailClose = null
        linkedDetail.close()
        if (inputDeviceListenerRegistered) {
            inputManager?.unregisterInputDeviceListener(inputDeviceListener)
            inputDeviceListenerRegistered = false
        }
        super.onDetachedFromWindow()
    }

    private fun persistDetailTitle(
        index: Int,
        value: String,
        restoreDefault: Boolean = false,
    ) {
        // Nothing is saved when the index is out of range, the profile has no real game, or the
        // game has left the library.
        val source = cartridges.getOrNull(index)?.realGame ?: return
        if (gameLibrary.findById(source.id) == null) return
        // Save failures are logged and shown as an error status under the "title" key instead of
        // propagating.
        runCatching {
            // An empty or whitespace-only title restores the default; any other value is saved as
            // typed, untrimmed.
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
}
