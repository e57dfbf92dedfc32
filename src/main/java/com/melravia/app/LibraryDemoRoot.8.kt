package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import com.melravia.app.ui.FeedbackPresentationPolicy
import com.melravia.app.ui.PocketFeedbackView
import kotlin.math.sin

private class LibraryDemoRoot(context: Context) : FrameLayout(context) {
    private lateinit var appLanguage: UiLanguage
    private lateinit var gameLibrary: GameLibrary

    private lateinit var cartridges: List<DemoCartridgeProfile>
    private lateinit var modelViews: List<CartridgeModelView>
    private lateinit var initialAssetPreparation: CartridgeInitialAssetPreparation
    private lateinit var cartridgeLoading: TextView
    private lateinit var cartridgeFeedback: CartridgeLoadingFeedback
    private lateinit var libraryContentReadiness: LibraryContentReadiness
    private lateinit var appearanceStore: CartridgeAppearanceStore
    private lateinit var shellColorOverrides: MutableMap<String, Int>
    private lateinit var shellMaterialOverrides: MutableMap<String, CartridgeShellMaterial>
    private lateinit var renderSpecCache: CartridgeRenderSpecCache<DemoCartridgeProfile>
    private lateinit var overlay: LibraryOverlayView
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private val useSingleEngineCarousel = BuildConfig.SINGLE_ENGINE
    private var appliedIndex = 0
    private var selectedDemoIndex = 0
    private var materialFlipAnimator: ValueAnimator? = null
    private var materialFlipYaw = 0f
    private var pendingMaterialFlip: Pair<Int, CartridgeShellMaterial>? = null
    private var awaitingEmulatorReturn = false
    private var carouselMotion = 0f
    private var carouselProgress = 0f
    private var carouselVisible = false
    private var cartridgeContentReady = false
    private var cartridgeReadyGeneration = 0
    private var cartridgeReadyWatching = false
    private var detailPreviewVisible = false
    private var idleFloatPhase = 0f
    private var launchTransitionRunning = false
    private var libraryContentRequest: Long? = null
    private var overlayLayerVisible = false
    private var renderingRequested = false
    private var returnFrameFailed = false
    private var launchHostForeground = false

    private companion object

    private fun cancelLibraryContentTimeout() {
        libraryContentTimeout?.let(::removeCallbacks)
        libraryContentTimeout = null
        libraryContentRequest = null
        libraryContentReadiness.cancel()
    }

    private var libraryContentTimeout: Runnable? = null

    /**
     * Only one timeout is armed at a time, so repeated loading updates never restart or shorten
     * the countdown already running.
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
                // A runnable that was cancelled or replaced but still fires does nothing; only the
                // currently stored one may act.
                if (libraryContentTimeout !== this) {
                    return
                }
                if (!libraryContentReadiness.isPending(request)) {
                    return
                }
                val nowMs = SystemClock.uptimeMillis()
                val remainingMs = libraryContentReadiness.remainingMs(request, nowMs)
                // An early wake-up is not a timeout: the runnable re-posts itself for the time
                // still left on the same request.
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
                    // Rendering stops before visibility is recomputed, so the loading label
                    // switches to its timed-out text through updateCartridgeLoading.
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
        // Text precedence is return-frame failure, then timeout, then asset preparation failure.
        cartridgeLoading.text = when {
            returnFrameFailed -> UiStrings.get(context, R.string.ui_couldn_t_restore_cartridges)
            libraryContentReadiness.hasTimedOut -> UiStrings.get(
                context,
                R.string.ui_library_cartridges_timed_out,
            )
            // Only an asset preparation failure can still make failed true at this point.
            failed -> initialAssetFailureText()
            else -> UiStrings.get(context, R.string.ui_preparing_cartridges)
        }
        cartridgeLoading.isClickable = false
        cartridgeLoading.isFocusable = false
        cartridgeLoading.visibility = if (visible) VISIBLE else GONE
        cartridgeFeedback.show(visible, failed, appLanguage)
        // The timeout and the first-frame watch run only while the label is shown and not failed;
        // any other state cancels both.
        if (visible && !failed) {
            armLibraryContentTimeout()
            singleEngineLayer?.let { layer ->
                if (!cartridgeReadyWatching) {
                    cartridgeReadyWatching = true
                    // Each watch gets a new generation, so a callback from an older watch fails
                    // stillCurrent and is ignored.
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
                        // State can change between scheduling and the frame, so the condition is
                        // checked again before the content counts as ready.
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
                // Bumping the generation invalidates the pending frame callback without having to
                // remove it from the layer.
                cartridgeReadyGeneration += 1
                cartridgeReadyWatching = false
            }
        }
    }

    private fun updateModelVisibility() {
        val animate =
            if (useSingleEngineCarousel) {
                syncSingleEngineLibraryVisibility()
            } else {
                true
            }
        // The loading label is refreshed even when no transforms are applied, so it stays in sync
        // with the single-engine state.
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
        // INVISIBLE rather than GONE keeps the views in layout, and turning off transparent
        // rendering stops hidden views from drawing.
        if (!useSingleEngineCarousel && overlayLayerVisible && !detailPreviewVisible) {
            modelViews.forEach {
                it.alpha = 0f
                it.visibility = INVISIBLE
                it.setRenderWhenTransparent(false)
            }
            stagingModelView.alpha = 0f
            stagingModelView.visibility = INVISIBLE
            stagingModelView.setRenderWhenTransparent(false)
            return
        }
        if (detailPreviewVisible) {
            applyDetailPreviewTransform()
        } else {
            applyCarouselTransforms(carouselProgress, carouselMotion)
        }
    }

    private fun applyDetailPreviewTransform() {
        applyCarouselTransforms(carouselProgress, carouselMotion)
    }

    private fun applyShellColorSelection(index: Int, color: Int?) {
        // Any running or pending material flip is committed first, so the colour change applies on
        // top of the final material.
        finishMaterialFlip()
        val profile = cartridges.getOrNull(index) ?: return
        // A null colour means the default shell colour; choosing the colour already stored is
        // rejected as a no-op.
        if (appearanceStore.get(profile.gameId).color == (color ?: DEFAULT_CARTRIDGE_SHELL_COLOR)) {
            UiFeedback.find(context)?.reject()
            return
        }
        // In-memory overrides change only after the store saved successfully, so the screen never
        // shows an unsaved choice.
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
        // Render specs are derived from the overrides, so cached ones are stale once an override
        // changes.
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
                it.shellColor = color
            }
        if (detailPreviewVisible) applyDetailPreviewTransform()
    }

    private fun applyShellMaterialSelection(index: Int, material: CartridgeShellMaterial) {
        val profile = cartridges.getOrNull(index) ?: return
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
     * Any exception from the store is logged and shown to the user; false tells the caller to
     * reject the selection.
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

    private fun finishMaterialFlip() {
        val animator = materialFlipAnimator
        // The field is cleared before cancel, because ValueAnimator fires its cancel and end
        // listeners synchronously and they must not see an active flip.
        materialFlipAnimator = null
        animator?.cancel()
        val pending = pendingMaterialFlip
        pendingMaterialFlip = null
        materialFlipYaw = 0f
        // A queued material is applied at once with no animation, and the yaw is reset to 0.
        if (pending != null) applyShellMaterialImmediately(pending.first, pending.second)
    }

    private fun applyShellMaterialImmediately(index: Int, material: CartridgeShellMaterial) {
        val profile = cartridges.getOrNull(index) ?: return
        // ORIGINAL_GRAIN is the default, so it is stored as the absence of an override.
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
                it.shellMaterial = material
            }
        if (detailPreviewVisible) applyDetailPreviewTransform()
    }

    private fun wallEditFailed() {
        operationFeedback(UiStrings.get(context, R.string.wall_edit_error), FeedbackKind.ERROR)
    }

    private fun refreshWallLibrary() {
        // The focused game id is read before the list is replaced, so selection follows the game
        // rather than its old index.
        val focusedGameId = selectedGameId()
        cartridges = readDisplayCartridges()
        selectedDemoIndex = overlay.replaceWallGames(cartridges, focusedGameId)
        // -1 matches no index, so the next asset pass always reapplies the carousel assets.
        appliedIndex = -1
        renderSpecCache.invalidate()
        applyCarouselAssets(selectedDemoIndex)
        updateModelVisibility()
        refreshLinkedDetail()
    }

    private fun showDeleteConfirmation(index: Int, title: String) {
        // Entries without a real game are previews and can never be removed.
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
                    // The id captured when the dialog opened is used, so list changes while the
                    // dialog is open cannot target a different game.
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

}
