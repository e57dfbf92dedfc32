package com.melravia.app

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
class LibraryDemoRoot(
    context: Context,
    private val useSingleEngineCarousel: Boolean
) : FrameLayout(context) {
    private var launchHostForeground = false
    private lateinit var cartridges: List<DemoCartridgeProfile>
    private var alignmentCover: FrameLayout? = null
    private var returnTransitionRunning = false
    private var launchAlignmentGeneration = 0
    private var handoffCover: FrameLayout? = null
    private var emulatorDispatched = false
    private var launchTransitionRunning = false
    private var launchDispatching = false
    private var awaitingEmulatorReturn = false
    private var pendingLaunchIndex = -1
    private lateinit var pendingLaunchTitle: String
    private lateinit var pendingLaunchCoreId: String
    private var pendingLaunchFromStart = false
    private var pendingLaunchSaveIndex = 0
    private var launchReadGeneration = 0
    private var launchReadResult: Result<ByteArray>? = null
    private var launchAnimator: ValueAnimator? = null
    private var launchFeedback: UiFeedbackOperation? = null
    private var insertionLoading: CartridgeInsertionWaitingView? = null
    private var launchCancelButton: GameTransitionLoadingView? = null
    private var singleEngineLayer: SingleEngineCartridgeLayer? = null
    private var launchFailureDialog: Dialog? = null

    private fun removeAlignmentCover() {
        alignmentCover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        alignmentCover = null
        singleEngineLayer?.transitionCaptureSurface?.setZOrderOnTop(true)
    }

    private fun cancelPendingLaunch() {
        // Once the emulator has been dispatched or the return transition has started, a cancel is
        // ignored.
        if (emulatorDispatched || returnTransitionRunning) return
        UiFeedback.find(context)?.cancel(launchFeedback)
        launchFeedback = null
        cancelLaunchPreparationTimeout()
        // Bumping both generations makes the pending read, the timeout and any capture callback
        // drop their work.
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

    private val slotInsertionExperiment: Boolean
        get() = useSingleEngineCarousel &&
            (context as? Activity)?.intent?.getBooleanExtra("debug_slot_insertion", true) == true

    private fun beginLaunchRead(uri: String) {
        if (slotInsertionExperiment) CartridgeDockMesh.prepareAsync()
        GameTransitionHandoff.insertionWaitStartedAt = SystemClock.uptimeMillis()
        GameTransitionHandoff.insertionAlignment = CartridgeInsertionAlignment()
        // Scale against a 1280x720 reference, floored at 0.01 so a view with no size yet cannot
        // divide by zero. At 1920x1080 the scale is 1.5, so at density 2 the layout gets 8 * 2 /
        // 1.5 ≈ 10.67.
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
        // Each read gets its own generation. Cancelling, dispatching or starting a new read bumps
        // the counter, so late results and timeouts from older reads are dropped.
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
            // A null stream or a zero-byte file becomes a failure, so a success always carries at
            // least one byte.
            val result = runCatching {
                resolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
                    ?.takeIf { it.isNotEmpty() } ?: error(UiStrings.get(context, R.string.ui_rom_file_is_empty_or_unreadable))
            }
            post {
                // Ignore results from a read that was cancelled or superseded
                if (generation != launchReadGeneration || launchReadResult != null) return@post
                launchReadResult = result
                // If the launch transition is still running, the result stays stored until
                // completeLaunchWhenReady is called again.
                if (awaitingEmulatorReturn && !launchTransitionRunning) completeLaunchWhenReady()
            }
        }, "game-rom-prepare").start()
        // After 15 seconds with no result for this same read, record a timeout failure. A result
        // that arrives later is then ignored by the check above.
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

    private fun completeLaunchWhenReady() {
        if (launchDispatching || !awaitingEmulatorReturn || !launchHostForeground) return
        val activity = context as? Activity ?: return
        // This runs in two phases. The first call captures the view and installs the cover, then
        // calls itself again to dispatch once the read result exists.
        if (handoffCover == null) {
            launchDispatching = true
            val generation = launchReadGeneration
            GameTransitionHandoff.capture(
                activity,
                if (useSingleEngineCarousel) singleEngineLayer?.transitionCaptureSurface else getTransitionModelView(),
                true
            ) {
                // The capture callback is dropped if a cancel or a new read changed the
                // generation, or if the activity is finishing.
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
        // With no result yet, this returns quietly. The read or the timeout calls it again.
        val result = launchReadResult ?: return
        if (result.isFailure) {
            GameTransitionHandoff.failure = result.exceptionOrNull()?.message
                ?: UiStrings.get(context, R.string.ui_could_not_read_game_file)
            startReturnTransition()
            return
        }
        launchDispatching = true
        // Bump the generation so the pending timeout cannot overwrite state after dispatch.
        launchReadGeneration += 1
        GameTransitionHandoff.rom = result.getOrNull()
        launchReadResult = null
        emulatorDispatched = true
        if (useSingleEngineCarousel) {
            val layer = singleEngineLayer
            if (slotInsertionExperiment && layer != null) {
                // Clear the field before handing the layer over, so this view does not release a
                // layer it no longer owns.
                singleEngineLayer = null
                GameTransitionHandoff.offerInsertionLayer(layer)
            } else releaseSingleEngineLayer()
        }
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

    private fun showLaunchFailureIfNeeded() {
        // The image and ROM are cleared even when there is no failure to show.
        GameTransitionHandoff.image = null
        GameTransitionHandoff.rom = null
        val failure = GameTransitionHandoff.failure ?: return
        GameTransitionHandoff.failure = null
        GameTransitionHandoff.image = null
        // The save conflict is recognised only by comparing the message with that string resource.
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

    private fun showTrackedLaunchFailureDialog(dialog: Dialog) {
        launchFailureDialog = dialog
        dialog.setOnDismissListener {
            // The identity check stops a dismissed older dialog from clearing the reference to a
            // newer one.
            if (launchFailureDialog === dialog) launchFailureDialog = null
            (context as? LibraryDemoActivity)?.requestSaveFailureNoticeCheck()
        }
        dialog.show()
    }

    fun startImportedSave(gameId: String) {
        // An unknown id gives index -1, and getOrNull then returns null, so nothing is launched.
        val index = cartridges.indexOfFirst { it.realGame?.id == gameId }
        val game = cartridges.getOrNull(index)?.realGame ?: return
        launchFeedback = UiFeedback.find(context)?.reserveLaunch(game.id)
        openDemoEmulator(index, game.displayTitle, true, 0)
    }
}
