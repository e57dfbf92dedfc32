package com.melravia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import kotlin.math.sin

internal class LibraryDemoRoot(
  context: Context,
  private val useSingleEngineCarousel: Boolean,
  private val coreRepository: CoreRepository,
  private val coreSelectionStore: CoreSelectionStore,
  private val gameLibrary: GameLibrary,
  private val initialAssetPreparation: CartridgeInitialAssetPreparation,
  private val libraryContentReadiness: LibraryContentReadiness,
  private val launchPreparationDeadline: LaunchPreparationDeadline,
  private val idleFloatAnimator: ValueAnimator,
  private val overlay: LibraryOverlayView,
) : FrameLayout(context) {
  // Shared renderer for the single-engine carousel; null until it has been started.
  private var singleEngineLayer: SingleEngineCartridgeLayer? = null

  private var pendingLaunchIndex = 0
  private var pendingLaunchTitle: String? = null
  private var pendingLaunchCoreId: String? = null
  private var pendingLaunchFromStart = false
  private var pendingLaunchSaveIndex = 0
  private var launchReadGeneration = 0
  private var launchTransitionRunning = false
  private var launchHostForeground = false
  private var launchAlignmentGeneration = 0
  private var launchPreparationTimeout: Runnable? = null
  private var alignmentCover: android.widget.FrameLayout? = null
  private var launchAnimator: ValueAnimator? = null
  private var launchProgress = 0f
  private var launchStartFloatY = 0f
  private var idleFloatPhase = 0f
  private var returnTransitionRunning = false
  private var awaitingEmulatorReturn = false
  private var returnFrameFailed = false
  private var cartridges: List<DemoCartridgeProfile> = emptyList()
  private fun openDemoEmulator(index: Int, title: String, fromStart: Boolean, saveIndex: Int) {
    // A second tap during a launch, or before the emulator has returned, is ignored so only one
    // pending launch exists at a time.
    if (launchTransitionRunning || awaitingEmulatorReturn) return
    // After a failed return frame or a readiness timeout, asset preparation is retried instead of
    // launching.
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
    // Launch state is filled in first, so the read and the callbacks below see the values for this
    // launch.
    beginLaunchRead(realGame.romUri!!)
    launchTransitionRunning = true
    launchProgress = 0f
    // Keeps the cartridge at its current float height when the idle animator stops. The range is
    // ±6.4; a phase of π/2 gives 6.4.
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
        // Read after beginLaunchRead, so the deferred start can tell whether a newer launch or a
        // cancel has replaced this one.
        val generation = launchReadGeneration
        singleEngineLayer?.runAfterNextPresentedFrame {
          postOnAnimation {
            // Stale callbacks do nothing: a newer launch generation, a running return transition
            // or an animator that has already started all block a second start.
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
    // Normal renderers are stopped one animation frame later, after the transition model view has
    // begun rendering.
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

  private fun armLaunchPreparationTimeout() {
    // At most one timeout is pending, and it is only armed while the launch host is in the
    // foreground.
    if (launchPreparationTimeout != null || !launchHostForeground) return
    // With no deadline request or no remaining delay, no timeout is posted.
    val token = launchPreparationDeadline.request ?: return
    val delayMillis = launchPreparationDeadline.delay(SystemClock.uptimeMillis()) ?: return
    val generation = launchReadGeneration
    val timeout = Runnable {
      // Cleared first so a later launch can arm a new timeout even if this run returns early.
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
      // The failure is stored before the pending launch is cancelled.
      GameTransitionHandoff.failure =
        UiStrings.get(context, R.string.ui_cartridge_preparation_timed_out_try_again)
      cancelPendingLaunch()
    }
    launchPreparationTimeout = timeout
    postDelayed(timeout, delayMillis)
  }

  private fun prepareLaunchAlignment(startTimeout: Boolean = true) {
    val activity = context as? Activity ?: return
    val generation = launchReadGeneration
    // Bumping this makes every callback chain from an earlier alignment fail alignmentIsCurrent.
    val alignmentGeneration = ++launchAlignmentGeneration
    // With startTimeout false the deadline already begun is kept and only the timeout is re-armed.
    if (startTimeout) {
      launchPreparationDeadline.begin(SystemClock.uptimeMillis())
    }
    armLaunchPreparationTimeout()
    // Without a shared renderer, alignment stops here and renderer startup is scheduled.
    val layer = singleEngineLayer ?: run {
      // No shared renderer yet: start it up.
      scheduleSingleEngineStartup()
      return
    }
    fun alignmentIsCurrent(): Boolean =
      generation == launchReadGeneration && launchTransitionRunning &&
        alignmentGeneration == launchAlignmentGeneration && launchHostForeground && !returnTransitionRunning &&
        launchAnimator == null && !activity.isFinishing && !activity.isDestroyed

    GameTransitionHandoff.capture(activity, layer.transitionCaptureSurface, synchronously = true) {
      if (!alignmentIsCurrent()) return@capture
      // The cover hides the launch frame that is rebuilt below. Its callback cancels the pending
      // launch.
      alignmentCover = GameTransitionHandoff.cover(activity) { cancelPendingLaunch() }
      layer.transitionCaptureSurface.setZOrderOnTop(false)
      GameTransitionHandoff.afterDraw(activity) {
        if (!alignmentIsCurrent()) return@afterDraw
        // Present a focused frame with the dock hidden before measuring the alignment.
        layer.insertionDockOpacity = 0f
        submitSingleEngineFocusedFrame(
          CartridgeInsertionMotion.transform(0f).copy(x = 640f, y = 321f),
          surroundingsAlpha = 0f,
        )
        // The alignment is measured only after the hidden-dock frame has actually been presented.
        layer.runAfterNextPresentedFrame(isStillValid = ::alignmentIsCurrent) {
          if (!alignmentIsCurrent()) return@runAfterNextPresentedFrame
          val measured = CartridgeInsertionAlignment()
          GameTransitionHandoff.insertionAlignment = measured
          GameTransitionHandoff.insertionLayout = CartridgeInsertionLayout.from(
            measured,
            GameTransitionHandoff.insertionLayout.indicatorRadius,
          )
          layer.insertionDock = measured.copy(640f)
          layer.insertionDockY = GameTransitionHandoff.insertionLayout.slotY
          // The dock stays hidden at progress 0. The animator then starts from that frame.
          layer.insertionDockOpacity = 0f
          applyLaunchFrame(0f)
          layer.runAfterNextPresentedFrame(isStillValid = ::alignmentIsCurrent) {
            if (alignmentIsCurrent()) {
              // The cover is removed only after the realigned frame has been presented, so the
              // rebuilt frame is never shown half-drawn.
              removeAlignmentCover()
              startLaunchAnimator()
            }
          }
        }
      }
    }
  }

  private fun startLaunchAnimator() {
    // Once the animation starts, the preparation deadline no longer applies.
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
          // An animator that was replaced or cancelled still reports its end. Only the current one
          // may finish the launch.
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

  private companion object
}
