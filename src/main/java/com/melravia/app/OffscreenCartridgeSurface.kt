/*
 * Renders a carousel of cartridge models with Filament. Each visible cartridge is drawn into its
 * own offscreen color texture, and those textures are then composited as flat quads onto this
 * SurfaceView through an orthographic camera. Callers hand in library frames, which wait until the
 * next Choreographer callback; that callback applies the pending one as a presentation frame,
 * re-renders only the slots marked dirty and draws the composite once. Physical offscreen slots
 * are created once at construction and rebound to other games through a reuse planner. Rebinding
 * draws on a small cache of detached assets, which a background preloader fills by reading bytes
 * on a worker thread and finishing resource loading in polled steps on the main looper.
 * startRendering and stopRendering bracket all frame scheduling, and destroyRenderHost waits for
 * any in-flight async load before it releases every engine object.
 */
package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceView
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderTarget
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.ToneMapper
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.UiHelper
import com.google.android.filament.filamat.MaterialBuilder
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Utils
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.ArrayList
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Constructor arguments stay fixed for the host's lifetime. runDynamicProbe switches on a scripted
 * stress sequence that starts after the first presented frame. state seeds the game list and the
 * selection, and assets can supply environment and model bytes that are used before the bundled
 * files. compositeVerticalCropFraction must lie in (0, 1]; applyCompositeTransforms divides the
 * surface height by it, so values below 1 enlarge the virtual canvas height. The three delay
 * parameters only add artificial waits to frame retries, worker reads and the first async update.
 */
internal class OffscreenCartridgeSurface @JvmOverloads constructor(
    context: Context,
    private val runDynamicProbe: Boolean = false,
    private val cartridgeQuality: CartridgeRenderQuality = CartridgeRenderQuality.HIGH,
    private val probeWarmupMs: Long = 120L,
    private val compositorProbeVariant: CompositorProbeVariant = CompositorProbeVariant.CURRENT_THREE,
    private val slotBloomEnabled: Boolean = true,
    private val compositeVerticalCropFraction: Float = 1f,
    private val transparentCompositeBackground: Boolean = false,
    private val beginFrameRetryDelayMs: Long = 0L,
    private val assetReadDelayMs: Long = 0L,
    private val asyncInitialUpdateDelayMs: Long = 0L,
    private val coverLanguage: UiLanguage = UiLanguage.CHINESE,
    private val mimiGesture: MimiGesture = MimiGesture(),
    state: OffscreenCartridgeHostState? = null,
    assets: CartridgeInitialAssets? = null,
    private val onDynamicProbeComplete: ((OffscreenCartridgeHostState) -> Unit)? = null,
    private var hostDestroyedCallback: (() -> Unit)? = null,
    private val onFirstFramePresented: ((OffscreenCartridgeHostState) -> Unit)? = null,
) : SurfaceView(context) {
    /**
     * The single asset whose resources preloadResourceLoader is loading right now. While it is
     * non-null, no other async load starts and engine destruction is deferred.
     */
    private var activeAsyncAssetLoad: ActiveAsyncAssetLoad? = null
    /**
     * The current background byte-read session. Worker results and completions from any other
     * session are compared by identity against this field and dropped.
     */
    private var assetReadSession: AssetReadSession? = null
    /**
     * Keeps asyncAssetUpdateRunnable from being posted twice. It is cleared when the runnable
     * runs, and wherever the runnable is removed from the handler.
     */
    private var asyncAssetUpdateScheduled = false
    /**
     * Render counters captured at the start of each probe stage; logDynamicProbeDelta reports the
     * counts accumulated since then.
     */
    private var dynamicProbeCompositeBaseline = 0
    private var dynamicProbeSlotBaseline = 0
    /**
     * True only while flushLibrarySubmission applies a submission. Frame requests raised by that
     * nested work are then suppressed, because the running frame callback reschedules itself at
     * its end anyway.
     */
    private var flushingLibrarySubmission = false
    /**
     * Start time of the current foil sweep cycle, together with the game it belongs to.
     * updateTimedSweep resets both whenever the sweep is ineligible or the selection changes, so
     * each newly selected game sweeps from elapsed time 0.
     */
    private var foilSweepEpoch = 0L
    private var foilSweepGame: String? = null
    /**
     * Optional dock mesh in the composite scene; setInsertionDock creates, realigns or releases
     * it.
     */
    private var insertionDock: CartridgeDockMesh? = null
    /**
     * Design-space Y of the insertion lip, below which cards fade out. When this is null, the clip
     * line sits at NDC y = -4, which is off screen. It is only read in applyCompositeTransforms,
     * so a new value takes effect at the next resize or presentation submit.
     */
    var insertionOcclusionY: Float? = null
    /**
     * Copied into each CartridgeLibrarySubmission when it is created, so changing it affects only
     * later submitLibraryFrame calls.
     */
    var libraryPitchOffset = 0f
    var libraryYawOffset = 0f
    private var outputProbeTexture: Texture? = null
    /**
     * Set from each flushed library submission when |progress| > 0.008 or |motion| > 0.035. While
     * it is true, delayed preloads are postponed by 50 ms and async load polling does not advance.
     */
    private var productionMotionActive = false
    /**
     * When this is true, detaching from the window only stops rendering and keeps the engine and
     * its slots alive for another owner.
     */
    internal var retainForHandoff = false
    /**
     * True while the sweep policy gives a non-negative progress. In that state
     * scheduleFrameIfNeeded still posts frames even when no slot or composite is dirty.
     */
    private var sweepFrameActive = false

    /**
     * The engine, its renderer and the composite scene, view and camera live for the whole host
     * and are released only in destroyRenderHostNow.
     */
    private val choreographer = Choreographer.getInstance()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val engine = Engine.create()
    private val renderer = engine.createRenderer()
    private val compositeScene = engine.createScene()
    private val compositeView = engine.createView()
    private val compositeCameraEntity = EntityManager.get().create()
    private val compositeCamera = engine.createCamera(compositeCameraEntity)
    /**
     * One AssetLoader feeds two ResourceLoaders: resourceLoader loads synchronously during init
     * and rebinding, and preloadResourceLoader serves the single async preload that can be in
     * flight.
     */
    private val materialProvider = UbershaderProvider(engine)
    private val assetLoader = AssetLoader(engine, materialProvider, EntityManager.get())
    private val resourceLoader = ResourceLoader(engine, true)
    private val preloadResourceLoader = ResourceLoader(engine, true)
    /**
     * Physical offscreen slots, one per slot of the initial presentation frame. Their number never
     * changes after init; rebinding swaps only their asset and spec.
     */
    private val slots = ArrayList<OffscreenSlot>()
    /**
     * Detached, fully loaded assets keyed by assetCacheKey, kept in insertion order. cacheAsset
     * evicts from the front once the size exceeds foregroundPreloadLimit.
     */
    private val cachedAssets = LinkedHashMap<String, CachedAsset>()
    /**
     * Model file bytes are shared through a cache capped at 8 * 1024 * 1024 = 8,388,608 bytes.
     * Both the main thread and the read worker call it.
     */
    private val modelBytes = CartridgeResourceByteCache(byteLimit = 8 * 1024 * 1024)
    /**
     * Both maps key on asset object identity. coverTextures owns the cover texture bound to each
     * asset. defaultCoverBindings marks the assets whose texture is a generated default cover that
     * the sweep timer may redraw.
     */
    private val coverTextures = IdentityHashMap<FilamentAsset, Texture>()
    private val defaultCoverBindings = IdentityHashMap<FilamentAsset, DefaultCoverBinding>()
    private val coverFlowStore = CoverFlowStore(context)
    /**
     * Present only for lightweight quality. Wherever it is non-null, it handles shell, cover,
     * paint-flow and sweep calls in place of shellAppearance.
     */
    private val lowAppearance = if (cartridgeQuality.lightweightMaterials) {
        LowQualityCartridgeAppearance(engine, context.assets)
    } else {
        null
    }
    /**
     * When an appearance changes outside a frame, onChanged finds the physical slot currently
     * showing that asset, marks it and the composite dirty, and requests a frame. Assets held only
     * in the cache are ignored until they are bound again.
     */
    private val shellAppearance = CartridgeShellAppearance(
        engine = engine,
        diagnosticIsotropic = false,
        plasticStudy = false,
        onChanged = { asset ->
            val occurrence = slots.firstOrNull { it.asset === asset }
            if (occurrence != null) {
                dirtyRenderSlotIds += occurrence.renderSlotId
                compositeDirty = true
                scheduleFrameIfNeeded()
            }
        },
    )
    /**
     * Reference time for the paint-flow phase. Nothing in this class reassigns it after
     * construction, so the phase runs off the time elapsed since the host was created.
     */
    private var paintFlowEpoch = SystemClock.uptimeMillis()
    private var paintFlowActive = false
    private val compositeCards = ArrayList<CompositeCard>()
    /**
     * These four are assigned in the second init block, after the material packages are
     * configured.
     */
    private var compositorMaterial: Material
    private var compositorVertexBuffer: VertexBuffer
    private var compositorIndexBuffer: IndexBuffer
    private var colorGrading: ColorGrading
    /**
     * Image-based lighting shared by every slot scene. Both stay null for lightweight quality, so
     * those scenes receive a null indirect light.
     */
    private var indirectLightCubemap: Texture? = null
    private var indirectLight: IndirectLight? = null
    /**
     * Normalising transform of each asset's root entity, keyed by root entity and computed once in
     * finishAssetLoad. applySlotPose multiplies the pose rotations onto it and throws if the entry
     * is missing.
     */
    private val baseAssetTransforms = LinkedHashMap<Int, FloatArray>()
    /**
     * Scratch matrices reused by every applySlotPose call, so pose changes allocate nothing.
     */
    private val poseYawMatrix = FloatArray(16)
    private val posePitchMatrix = FloatArray(16)
    private val poseRollMatrix = FloatArray(16)
    private val poseYawPitchMatrix = FloatArray(16)
    private val poseDynamicRotation = FloatArray(16)
    private val poseLocalTransform = FloatArray(16)
    private val poseScreenRollMatrix = FloatArray(16)
    private val poseFinalTransform = FloatArray(16)
    /**
     * Decoded covers are sampled with linear filtering. Generated default covers use
     * nearest-neighbour sampling, so each atlas pixel keeps hard edges when magnified.
     */
    private val compositeSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.CLAMP_TO_EDGE,
    )
    private val coverSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.CLAMP_TO_EDGE,
    )
    private val defaultCoverSampler = TextureSampler(
        TextureSampler.MinFilter.NEAREST,
        TextureSampler.MagFilter.NEAREST,
        TextureSampler.WrapMode.CLAMP_TO_EDGE,
    )
    /**
     * UiHelper tracks the native window and reports surface creation, resize and detach through
     * the callback installed in configureSurfaceCallbacks.
     */
    private val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    /**
     * A missing or empty saved list falls back to the four prototype specs.
     */
    private val initialSpecs = (state?.specs ?: PROTOTYPE_SPECS)
        .takeIf { it.isNotEmpty() }
        ?: PROTOTYPE_SPECS
    /**
     * Restores the saved selection by gameId. If there is no saved id, or it is not found
     * (indexOfFirst gives -1, which is outside the indices), index 1 is used, capped at lastIndex;
     * a single-game list therefore selects 0.
     */
    private val initialSelectedIndex = state?.selectedGameId
        ?.let { selectedId -> initialSpecs.indexOfFirst { it.gameId == selectedId } }
        ?.takeIf { it in initialSpecs.indices }
        ?: 1.coerceAtMost(initialSpecs.lastIndex)
    /**
     * Recreated on every native window change and nulled on detach. While it is null, doFrame only
     * reschedules itself.
     */
    private var swapChain: SwapChain? = null
    private var rendering = false
    private var destroyRequested = false
    private var destroyed = false
    /**
     * The frame currently applied. At construction its slots decide how many physical offscreen
     * slots loadOffscreenSlots creates.
     */
    private var presentationFrame = CartridgePresentationCalculator.frame(
        games = initialSpecs,
        selectedIndex = initialSelectedIndex,
        progress = 0f,
        motion = 0f,
        idleFloat = 0f,
        overlayVisible = false,
    )
    /**
     * Ids of physical slots whose offscreen texture must be rendered again in the next admitted
     * frame.
     */
    private val dirtyRenderSlotIds = mutableSetOf<Int>()
    /**
     * Maps each visual presentation slot to the physical render slot drawn into it. init fills it
     * by index; submitPresentationFrame rebuilds it from the reuse plan.
     */
    private val presentationAssignments = mutableMapOf<CartridgePresentationSlot, Int>()
    /**
     * Set whenever anything visible changes. It is cleared only after a frame is actually rendered
     * and ended.
     */
    private var compositeDirty = true
    private var firstFramePresented = false
    /**
     * Holds a submission until doFrame takes it. submitPresentationFrame clears it, so a directly
     * submitted frame supersedes anything still queued.
     */
    private val librarySubmission = CartridgeLatestSubmission<CartridgeLibrarySubmission>()
    /**
     * Callbacks to run once after the next frame that is rendered to the surface. registering one
     * forces a composite redraw.
     */
    private val afterNextPresentedFrame = mutableListOf<() -> Unit>()
    /**
     * Decides from beginFrame's result, and from whether callbacks are waiting, whether this vsync
     * renders. resetForSurface is called on every new swap chain.
     */
    private val requiredFrameAdmission = CartridgeRequiredFrameAdmission()
    /**
     * Ensures that at most one Choreographer callback is outstanding. It is cleared at the start
     * of doFrame and in stopRendering.
     */
    private var frameCallbackPosted = false
    private var frameResultLogged = false
    private var slotRenderCount = 0
    private var compositeRenderCount = 0
    /**
     * Probe progress. Phase 0 with step above 0 is the transform sweep whose timings are recorded.
     * When dynamicProbeAwaitingFrame is set, the next presented frame runs the next step.
     */
    private var dynamicProbeStarted = false
    private var dynamicProbeStep = 0
    private var dynamicProbePhase = 0
    private var dynamicProbeAwaitingFrame = false
    /**
     * Also updated by every submitLibraryFrame call, so it tracks the latest game list. Preload
     * dispositions and snapshotHostState read it outside the probe as well.
     */
    private var dynamicProbeSpecs = initialSpecs
    /**
     * Per-frame samples for the probe's timing log; they are only appended to while probing is
     * true in doFrame.
     */
    private val dynamicProbeTransformFrameTimes = mutableListOf<Long>()
    private val dynamicProbeAttemptFrameTimes = mutableListOf<Long>()
    // CPU timings recorded while measuring the dirty-slot pass.
    private val dynamicProbeSlotPassCpuNanos = mutableListOf<Long>()
    private val dynamicProbeSlotCpuNanos = mutableListOf<Long>()
    private val dynamicProbeSlotCounts = mutableListOf<Int>()
    private val dynamicProbeBeginFrameCpuNanos = mutableListOf<Long>()
    private val dynamicProbeRejectedBeginFrameCpuNanos = mutableListOf<Long>()
    private val dynamicProbeCompositeRenderCpuNanos = mutableListOf<Long>()
    private val dynamicProbeEndFrameCpuNanos = mutableListOf<Long>()
    private val dynamicProbeCompositeCpuNanos = mutableListOf<Long>()
    private var dynamicProbeBeginFrameAttempts = 0
    private var dynamicProbeBeginFrameRejected = 0
    /**
     * Bytes read by the worker and accepted, waiting their turn for the single async resource
     * load.
     */
    private val pendingAssetBytes = ArrayDeque<PendingAssetBytes>()
    /**
     * The pending list holds the candidates waiting for the delayed preload runnable. The last
     * list records the most recent desired window, so an identical request can return early and
     * background trimming can prefer those games.
     */
    private var pendingProductionPreloadCandidates = emptyList<CartridgeRenderSpec>()
    private var lastProductionPreloadCandidates = emptyList<CartridgeRenderSpec>()
    private val productionPreloadWindow = CartridgeAssetPreloadWindow(limit = 5)
    /**
     * Last known scroll direction, +1 or -1. It is kept when a submission shows no clear motion.
     */
    private var productionPreloadDirection = 1
    /**
     * Cap on cached detached assets: 2 while probing, 5 otherwise.
     */
    private val foregroundPreloadLimit = if (runDynamicProbe) 2 else 5

    /**
     * Held as fields so that the same instances can be removed from their handlers later.
     */
    private val dynamicProbeRunnable = Runnable { runDynamicProbeStep() }
    private val asyncAssetUpdateRunnable = Runnable { updateAsyncAssetLoad() }
    private val productionPreloadRunnable = Runnable { runProductionAssetPreload() }

    /**
     * Property initializers above this block run first, so the engine already exists by the time
     * this check runs.
     */
    init {
        require(compositeVerticalCropFraction in 0f..1f && compositeVerticalCropFraction > 0f) {
            "Composite crop fraction must be within (0, 1]"
        }
    }

    /**
     * Pauses the timed sweep and the default-cover animation without stopping rendering. While
     * paused, updateTimedSweep keeps resetting the sweep epoch.
     */
    internal var foilSweepPaused = false
    /**
     * Self-reposting timer, posted by startRendering and removed by stopRendering. It advances
     * sweep and paint flow and redraws animated default covers between Choreographer frames, then
     * requests a frame if anything became dirty.
     */
    private var foilSweepTick = object : Runnable {
        override fun run() {
            // The loop ends without reposting once rendering stops or destruction has begun.
            if (!rendering || destroyed || destroyRequested) return
            val now = SystemClock.uptimeMillis()
            updateTimedSweep(now)
            updateDefaultCoverTextures(
                now,
                animate = isShown &&
                    !foilSweepPaused &&
                    ValueAnimator.areAnimatorsEnabled(),
            )
            scheduleFrameIfNeeded()
            // Ticks every 48 ms while paint flow is active, otherwise every 100 ms.
            mainHandler.postDelayed(this, if (paintFlowActive) 48L else 100L)
        }
    }
    private var frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Cleared first so that scheduleFrameIfNeeded calls below can post the next callback.
            frameCallbackPosted = false
            if (!rendering || destroyed || destroyRequested) return
            // Until the native window is ready and a swap chain exists, the frame is only retried
            // on the next vsync.
            if (!uiHelper.isReadyToRender()) {
                scheduleFrameIfNeeded()
                return
            }
            val chain = swapChain
            if (chain == null) {
                scheduleFrameIfNeeded()
                return
            }
            // Timings are collected only during the probe's transform sweep (phase 0, step > 0).
            val probing = dynamicProbeStarted &&
                dynamicProbePhase == 0 &&
                dynamicProbeStep > 0
            // The pending submission is applied before the sweep update, so this frame renders
            // both the new layout and the sweep state for the new selection.
            flushLibrarySubmission()
            updateTimedSweep(SystemClock.uptimeMillis())

            // When nothing is dirty, the callback ends without rescheduling itself; the sweep
            // timer, a submission or a surface change posts the next one.
            if (compositeDirty || dirtyRenderSlotIds.isNotEmpty()) {
                if (probing) {
                    dynamicProbeBeginFrameAttempts += 1
                    dynamicProbeAttemptFrameTimes += frameTimeNanos
                }
                val cpuStart = System.nanoTime()
                var slotCpuNanos = 0L
                val beginStart = if (probing) {
                    System.nanoTime()
                } else {
                    0L
                }
                // Whether this vsync actually renders is left to requiredFrameAdmission, which
                // also sees whether any after-frame callbacks are waiting.
                val began = renderer.beginFrame(chain, frameTimeNanos)
                if (probing) {
                    val beginCpuNanos = System.nanoTime() - beginStart
                    dynamicProbeBeginFrameCpuNanos += beginCpuNanos
                    if (!began) {
                        dynamicProbeRejectedBeginFrameCpuNanos += beginCpuNanos
                    }
                }
                if (!frameResultLogged) {
                    frameResultLogged = true
                    Log.i("PocketLink3DPhase2", "offscreen screen beginFrame=$began")
                }
                var frameStarted = false
                var slotsIdle = false
                // Only an admitted frame calls endFrame, so beginFrame and endFrame stay paired,
                // even when a render call throws inside the try.
                if (requiredFrameAdmission.admit(
                        beganFrame = began,
                        requiredFramePending = afterNextPresentedFrame.isNotEmpty(),
                    )
                ) {
                    frameStarted = true
                    try {
                        val slotPassStart = if (probing) {
                            System.nanoTime()
                        } else {
                            0L
                        }
                        // Dirty slots are drawn into their offscreen targets inside the same
                        // frame, before the composite view samples those textures.
                        slotsIdle = renderDirtySlots(probing)
                        slotCpuNanos = if (probing) {
                            System.nanoTime() - slotPassStart
                        } else {
                            0L
                        }
                        // The slot pass leaves transparent clear options set, so the surface clear
                        // colour has to be restored before the composite render.
                        renderer.setClearOptions(backgroundClearOptions())
                        val compositeStart = if (probing) {
                            System.nanoTime()
                        } else {
                            0L
                        }
                        renderer.render(compositeView)
                        if (probing) {
                            dynamicProbeCompositeRenderCpuNanos += System.nanoTime() -
                                compositeStart
                        }
                    } finally {
                        val endFrameStart = if (probing) {
                            System.nanoTime()
                        } else {
                            0L
                        }
                        renderer.endFrame()
                        if (probing) {
                            dynamicProbeEndFrameCpuNanos += System.nanoTime() - endFrameStart
                        }
                    }
                }
                if (frameStarted) {
                    // Composite CPU time leaves out the offscreen slot pass.
                    val cpuNanos = System.nanoTime() - cpuStart - slotCpuNanos
                    // compositeDirty is cleared only here, after a frame was rendered and ended; a
                    // rejected frame keeps it set for the retry.
                    compositeRenderCount += 1
                    compositeDirty = false
                    // onFirstFramePresented fires once, with the host state as of that frame.
                    if (!firstFramePresented) {
                        firstFramePresented = true
                        onFirstFramePresented?.invoke(snapshotHostState())
                    }
                    // The callbacks are copied and the list cleared before running them, so a
                    // callback that registers another one waits for the following presented frame.
                    if (afterNextPresentedFrame.isNotEmpty()) {
                        val callbacks = afterNextPresentedFrame.toList()
                        afterNextPresentedFrame.clear()
                        callbacks.forEach { callback -> callback() }
                    }
                    // Probe state is read again, since the callbacks above may have changed it.
                    if (dynamicProbeStarted && dynamicProbePhase == 0 && dynamicProbeStep > 0) {
                        dynamicProbeTransformFrameTimes += frameTimeNanos
                        dynamicProbeCompositeCpuNanos += cpuNanos
                    }
                    if (slotsIdle && runDynamicProbe) {
                        Log.i(
                            "PocketLink3DPhase2",
                            "dirty scheduler idle; slotRenders=$slotRenderCount; compositeRenders=$compositeRenderCount",
                        )
                    }
                    // The probe is armed by the first presented frame. After that, each presented
                    // frame that finds dynamicProbeAwaitingFrame set runs the next probe stage.
                    startDynamicProbeIfNeeded()
                    if (dynamicProbeAwaitingFrame) {
                        dynamicProbeAwaitingFrame = false
                        runDynamicProbeStep()
                    }
                } else if (probing) {
                    // Counts vsyncs in the timed phase that were not admitted.
                    dynamicProbeBeginFrameRejected += 1
                }
                // The retry delay depends on whether beginFrame accepted the frame, with
                // beginFrameRetryDelayMs as the configured delay.
                scheduleFrameIfNeeded(
                    CartridgeBeginFrameRetryPolicy.delayMillis(
                        beganFrame = began,
                        configuredDelayMs = beginFrameRetryDelayMs,
                    ),
                )
            }
        }
    }
    /**
     * Runs after every property initializer in the class, including the slot list, caches and
     * appearance helpers.
     */
    init {
        // Both qualities configure the runtime material package with the application's assets;
        // only full quality also starts preparing the three extra shell materials asynchronously.
        if (cartridgeQuality.lightweightMaterials) {
            RuntimeMaterialPackage.configureAssets(context.applicationContext.assets)
        } else {
            RuntimeMaterialPackage.configureAssets(context.applicationContext.assets)
            FrostedTransmission.prepareAsync()
            BrushedMetalMaterial.prepareAsync()
            LaserFilmMaterial.prepareAsync()
        }
        // One colour grading object is shared by every slot view and destroyed once at teardown.
        colorGrading = ColorGrading.Builder()
            .exposure(0.0f)
            .contrast(1.04f)
            .saturation(1.0f).also { builder ->
                when (null) {
                    "neutral-lift" -> {
                        builder.toneMapper(ToneMapper.PBRNeutralToneMapper())
                        builder.exposure(0.4f)
                    }
                    "contrast" -> builder.contrast(1.14f)
                    else -> Unit
                }
            }
            .build(engine)
        if (cartridgeQuality.lightweightMaterials) {
            indirectLightCubemap = null
            indirectLight = null
        } else {
            // Environment bytes supplied in assets are used before reading the bundled
            // file; lightweight quality skips image-based lighting entirely.
            val envBuffer = ByteBuffer.wrap(
                assets?.environment
                    ?: readCartridgeAsset("env/cartridge_softbox_ibl.ktx"),
            )
            // The KTX bundle supplies both the cubemap and the indirect light; both are required
            // here and checkNotNull throws if either is missing.
            val iblBundle = KTX1Loader.createIndirectLight(engine, envBuffer)
            indirectLightCubemap = checkNotNull(iblBundle.cubemap)
            indirectLight = checkNotNull(iblBundle.indirectLight).apply {
                intensity = 24_000f
            }
        }
        // Compositor material and geometry must exist before createCompositeCards builds
        // renderables that use them.
        compositorMaterial = createCompositorMaterial()
        compositorVertexBuffer = createCompositorVertexBuffer()
        compositorIndexBuffer = createCompositorIndexBuffer()

        // Slots are loaded first and all marked dirty, so the first admitted frame renders every
        // one. Cards come afterwards because they look up slot textures.
        loadOffscreenSlots(assets)
        dirtyRenderSlotIds += slots.map { it.renderSlotId }
        // The initial mapping is by index: the i-th presented slot is drawn from physical slot i.
        presentationAssignments += presentationFrame.slots.mapIndexed { index, slot ->
            slot.slot to index
        }
        createCompositeCards()
        configureCompositeView()
        // The surface is opaque unless a transparent background is requested; in that case it goes
        // on top of the window and uses a translucent pixel format, so areas cleared to zero alpha
        // show what lies underneath.
        uiHelper.isOpaque = !transparentCompositeBackground
        uiHelper.isMediaOverlay = false
        if (transparentCompositeBackground) {
            setZOrderOnTop(true)
            holder.setFormat(PixelFormat.TRANSLUCENT)
        }

        // Sized to the display metrics until UiHelper reports the real surface size through
        // onResized.
        val metrics = resources.displayMetrics
        resizeComposite(metrics.widthPixels, metrics.heightPixels)
        // The callback is installed before attachTo, so the first surface event already reaches
        // it.
        configureSurfaceCallbacks()
        uiHelper.attachTo(this)

        Log.i(
            "PocketLink3DPhase2",
            "offscreen engine created; slots=${slots.size}; renderTargets=${slots.size}; surfaces=1",
        )
    }

    /**
     * Shared by all instances: compiled compositor bytes are cached here once read, and Utils.init
     * in the companion init loads Filament's utility native library before first use.
     */
    private companion object {
        const val PROTOTYPE_TAG = "PocketLink3DPhase2"
        const val BACKGROUND_RETAINED_PRELOAD_LIMIT = 2
        const val CAMERA_FAR = 12.0
        const val CAMERA_FOCAL_LENGTH = 28.0
        const val CAMERA_NEAR = 1.0
        const val COMPOSITE_BASE_HORIZONTAL_CORRECTION = 1.025f
        const val COMPOSITE_BASE_VERTICAL_CORRECTION = 1.03f
        const val COMPOSITE_FOCUS_CENTER_Y_PX = 18f
        const val COMPOSITE_FOCUS_HORIZONTAL_CORRECTION = 0.145f
        const val COMPOSITE_FOCUS_VERTICAL_CORRECTION = 0.29f
        const val COVER_MATERIAL_NAME = "gblabel"
        const val DYNAMIC_PROBE_PRELOAD_LIMIT = 2
        const val LEGACY_SURFACE_HEIGHT = 454f
        const val LEGACY_SURFACE_WIDTH = 612f
        const val LIBRARY_DESIGN_HEIGHT = 720f
        const val LIBRARY_DESIGN_WIDTH = 1280f
        const val LOG_TAG = "PocketLink3DPhase2"
        const val MODEL_DEPTH = -4f
        const val MODEL_SCALE = 1f
        const val PRODUCTION_MOTION_PROGRESS_THRESHOLD = 0.008f
        const val PRODUCTION_MOTION_VELOCITY_THRESHOLD = 0.035f
        const val PRODUCTION_PRELOAD_DELAY_MS = 220L
        const val PRODUCTION_PRELOAD_LIMIT = 5
        const val PRODUCTION_PRELOAD_MOTION_RETRY_MS = 50L
        const val TARGET_FRAMING_SCALE = 2f
        const val TARGET_HEIGHT = 760
        const val TARGET_WIDTH = 1024

        /**
         * Volatile so that bytes stored by one instance are visible to instances created later on
         * any thread.
         */
        @Volatile
        private var packagedCompositorBytes: ByteArray? = null

        /**
         * Cover texture parameter names, tried in this order on each label material instance.
         */
        val COVER_TEXTURE_PARAMETERS = arrayOf("baseColorMap", "baseColorTexture")

        // Four placeholder specs that all share the embedded production model.
        val PROTOTYPE_SPECS: List<CartridgeRenderSpec> = (1..4).map { index ->
            CartridgeRenderSpec(
                "original-prototype:$index",
                "models/melravia-gba-cartridge-production.glb",
                "embedded",
            )
        }

        init {
            Utils.init()
        }
    }

    /**
     * Asks CartridgePaintFlowPolicy for a phase for the selected game; a negative phase means the
     * effect is off. Eligibility requires the view to be shown, animators to be enabled and the
     * selected presented slot to be visible with alpha above 0.
     */
    private fun updatePaintFlow(now: Long) {
        val selectedGameId = presentationFrame.selectedGameId
        val active =
            CartridgePaintFlowPolicy.phase(
                quality = cartridgeQuality,
                eligible = isShown &&
                    ValueAnimator.areAnimatorsEnabled() &&
                    presentationFrame.slots.firstOrNull {
                        it.renderSpec.gameId == selectedGameId
                    }?.transform?.let { it.visible && it.alpha > 0f } == true,
                material = presentationFrame.slots.firstOrNull {
                    it.renderSpec.gameId == selectedGameId
                }?.renderSpec?.shellMaterial,
                elapsedMs = now - paintFlowEpoch
            )
        // paintFlowActive also shortens the sweep timer period to 48 ms.
        paintFlowActive = active >= 0f
        if (!paintFlowActive) return
        // Only the physical slot holding the selected game gets the phase; the other slots keep
        // the last value they were given.
        val slot = slots.firstOrNull { it.renderSpec.gameId == selectedGameId } ?: return
        val changed =
            lowAppearance?.setPaintFlow(slot.asset, active)
                ?: shellAppearance.setPaintFlow(slot.asset, active)
        if (changed) {
            dirtyRenderSlotIds.add(slot.renderSlotId)
            compositeDirty = true
        }
    }

    /**
     * Called on each timer tick and each frame. It advances paint flow, then gives the selected
     * slot the current sweep progress and every other slot -1, and marks dirty only the slots
     * whose shell or plastic sweep state changed.
     */
    private fun updateTimedSweep(now: Long) {
        updatePaintFlow(now)
        val selectedGameId = presentationFrame.selectedGameId
        val active = isShown && !foilSweepPaused && ValueAnimator.areAnimatorsEnabled()
        // Resetting the epoch while inactive, or on a selection change, restarts the sweep at
        // elapsed 0 for the newly selected game.
        if (!active || foilSweepGame != selectedGameId) {
            foilSweepEpoch = now
            foilSweepGame = selectedGameId
        }
        val progress =
            CartridgeSweepPolicy.progress(
                quality = cartridgeQuality,
                eligible = active,
                elapsedMillis = now - foilSweepEpoch
            )
        sweepFrameActive = progress >= 0f
        // A non-selected slot gets -1, which clears any sweep it still shows from an earlier
        // selection.
        for (slot in slots) {
            val slotProgress =
                if (slot.renderSpec.gameId == selectedGameId) progress else -1f
            val shellChanged =
                lowAppearance?.setFoilSweep(slot.asset, slotProgress)
                    ?: shellAppearance.setFoilSweep(slot.asset, slotProgress)
            val plasticChanged = updatePlasticSweep(slot, slotProgress)
            if (!shellChanged && !plasticChanged) continue
            dirtyRenderSlotIds.add(slot.renderSlotId)
            compositeDirty = true
        }
    }

    /**
     * Called only between beginFrame and endFrame. It renders each dirty slot's view into that
     * slot's render target and removes the id from the dirty set. It returns false when nothing
     * was dirty and true after a pass, and a pass always marks the composite dirty.
     */
    private fun renderDirtySlots(measuringTransform: Boolean = false): Boolean {
        if (dirtyRenderSlotIds.isEmpty()) return false
        // Slot textures are cleared to transparent before each slot is rendered.
        renderer.setClearOptions(transparentClearOptions())
        val slotPassStart = if (measuringTransform) System.nanoTime() else 0L
        var measuredSlots = 0
        // Iterating the slot list rather than the dirty set keeps the render order fixed by slot
        // order.
        for (slot in slots) {
            if (dirtyRenderSlotIds.contains(slot.renderSlotId)) {
                val slotStart = if (measuringTransform) System.nanoTime() else 0L
                renderer.render(slot.view)
                dirtyRenderSlotIds.remove(slot.renderSlotId)
                if (measuringTransform) {
                    dynamicProbeSlotCpuNanos.add(System.nanoTime() - slotStart)
                    measuredSlots++
                }
                slotRenderCount++
            }
        }
        if (measuringTransform) {
            dynamicProbeSlotPassCpuNanos.add(System.nanoTime() - slotPassStart)
            dynamicProbeSlotCounts.add(measuredSlots)
        }
        compositeDirty = true
        return true
    }

    /**
     * Prefers the packaged compiled material and caches its bytes in the companion after the first
     * successful read. Any failure, such as a missing asset, an empty file or a build error, is
     * logged and falls back to compiling the material below at runtime.
     */
    private fun createCompositorMaterial(): Material {
        // Only OpenGL, Vulkan and Metal try the packaged material; WebGPU and
        // other backends use the runtime fallback.
        val packagedBackend =
            engine.backend == Engine.Backend.OPENGL ||
                engine.backend == Engine.Backend.VULKAN ||
                engine.backend == Engine.Backend.METAL
        val precompiledMaterial = if (packagedBackend) {
            runCatching {
                    val bytes =
                        packagedCompositorBytes ?: context.assets
                            .open("materials/offscreen-compositor.filamat")
                            .use { it.readBytes() }
                            .also {
                                // An empty file counts as a failure and is not cached, so later
                                // instances try the asset again.
                                check(it.isNotEmpty())
                                packagedCompositorBytes = it
                            }
                    val buffer = ByteBuffer.wrap(bytes)
                    Material.Builder()
                        .payload(buffer, buffer.remaining())
                        .build(engine)
                }
                .onFailure {
                    Log.w(
                        "PocketLink3DPhase2",
                        "Precompiled compositor unavailable; using compiler fallback",
                        it
                    )
                }
                .getOrNull()
        } else null
        if (precompiledMaterial != null) {
            Log.i("PocketLink3DPhase2", "using precompiled compositor; backend=${engine.backend}")
            return precompiledMaterial
        }
        return RuntimeMaterialPackage.withCompiler {
            // Compiles the compositor material at runtime for the active backend.
            val builderMaterial = MaterialBuilder()
                .name("MelraViaOffscreenCompositor")
                .platform(MaterialBuilder.Platform.MOBILE)
                .targetApi(targetApiFor(engine.backend))
                .shading(MaterialBuilder.Shading.UNLIT)
                .blending(MaterialBuilder.BlendingMode.TRANSPARENT)
                .culling(MaterialBuilder.CullingMode.NONE)
                .depthWrite(false)
                .depthCulling(false)
                .require(MaterialBuilder.VertexAttribute.UV0)
                .samplerParameter(
                    MaterialBuilder.SamplerType.SAMPLER_2D,
                    MaterialBuilder.SamplerFormat.FLOAT,
                    MaterialBuilder.ParameterPrecision.DEFAULT,
                    "cardTexture"
                )
                .uniformParameter(MaterialBuilder.UniformType.FLOAT, "alpha")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT, "sideBrightness")
                .uniformParameter(MaterialBuilder.UniformType.FLOAT2, "insertionClip")
                .material(
                    """
void material(inout MaterialInputs material) {
    prepareMaterial(material);
    // The Android emulator's OpenGL render-target image has a bottom-left
    // origin while the final Surface uses top-left screen coordinates. Keep
    // X unchanged and flip only Y; rotating the quad would also mirror the
    // carousel's left/right presentation state.
    float2 uv = float2(getUV0().x, 1.0 - getUV0().y);
    float4 color = texture(materialParams_cardTexture, uv);
    // The compositor camera has zero X/Y translation. Its world Y is screen-up NDC.
    float distanceToLip = getWorldPosition().y - materialParams.insertionClip.x;
    float feather = max(materialParams.insertionClip.y, 0.00001);
    float visibility = smoothstep(0.0, feather, distanceToLip);
    float contactShade = mix(0.68, 1.0, smoothstep(0.0, feather * 14.0, distanceToLip));
    float opacity = materialParams.alpha * visibility;
    material.baseColor = float4(color.rgb * contactShade * materialParams.sideBrightness * opacity, color.a * opacity);
}
"""
                )
                .build(engine)
            // An invalid compile throws inside withCompiler instead of returning an unusable
            // material.
            check(builderMaterial.isValid) { "Unable to compile offscreen compositor material" }
            val buffer = builderMaterial.buffer
            Material.Builder()
                .payload(buffer, buffer.remaining())
                .build(engine)
        }
    }

    /**
     * Matches the runtime compile target to the engine backend; any backend not listed compiles
     * for OpenGL.
     */
    private fun targetApiFor(backend: Engine.Backend): MaterialBuilder.TargetApi =
        when (backend) {
            Engine.Backend.VULKAN -> MaterialBuilder.TargetApi.VULKAN
            Engine.Backend.METAL -> MaterialBuilder.TargetApi.METAL
            Engine.Backend.WEBGPU -> MaterialBuilder.TargetApi.WEBGPU
            else -> MaterialBuilder.TargetApi.OPENGL
        }

    /**
     * Two triangles forming a unit square centred at the origin (−0.5 to 0.5). Each vertex holds 5
     * floats (x, y, z, u, v), so the stride is 20 bytes and UV0 starts at byte 12. Each card's
     * transform later scales and places this shared square.
     */
    private fun createCompositorVertexBuffer(): VertexBuffer {
        val stride = 5 * Float.SIZE_BYTES
        val buffer =
            VertexBuffer.Builder()
                .vertexCount(6)
                .bufferCount(1)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, stride)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 3 * Float.SIZE_BYTES, stride)
                .build(engine)
        val vertices =
            floatArrayOf(
                -0.5f, -0.5f, 0f, 0f, 0f,
                0.5f, -0.5f, 0f, 1f, 0f,
                0.5f, 0.5f, 0f, 1f, 1f,
                -0.5f, -0.5f, 0f, 0f, 0f,
                0.5f, 0.5f, 0f, 1f, 1f,
                -0.5f, 0.5f, 0f, 0f, 1f
            )
        // The direct buffer must use native byte order for the GPU upload; 30 floats give 120
        // bytes, and position is reset to 0 so the whole buffer is uploaded.
        val floatBuffer =
            ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
        floatBuffer.asFloatBuffer().put(vertices)
        floatBuffer.position(0)
        buffer.setBufferAt(engine, 0, floatBuffer)
        return buffer
    }

    /**
     * The vertices are not shared between the two triangles, so the indices simply run 0 to 5.
     */
    private fun createCompositorIndexBuffer(): IndexBuffer {
        val buffer =
            IndexBuffer.Builder()
                .indexCount(6)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .build(engine)
        buffer.setBuffer(
            engine,
            ByteBuffer.allocateDirect(6 * Short.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer()
                .put(shortArrayOf(0, 1, 2, 3, 4, 5))
                .rewind()
        )
        return buffer
    }

    /**
     * Builds one independent offscreen pipeline per slot of the current presentation frame: a
     * scene with the shared IBL, a perspective camera, a colour-plus-depth render target, a tuned
     * view and the loaded model. Failures in reading or parsing a model propagate out of the
     * constructor.
     */
    private fun loadOffscreenSlots(initialAssets: CartridgeInitialAssets?) {
        // Target size derives from the 1024 × 760 base through the quality setting.
        val targetWidth = cartridgeQuality.targetSize(1024)
        val targetHeight = cartridgeQuality.targetSize(760)
        // Model bytes shared by slots that use the same model asset.
        val loadedModels = LinkedHashMap<String, ByteArray>()
        presentationFrame.slots.forEachIndexed { index, presented ->
            val scene = engine.createScene()
            scene.setSkybox(null)
            scene.setIndirectLight(indirectLight)
            val cameraEntity = EntityManager.get().create()
            val camera = engine.createCamera(cameraEntity)
            // The camera sits at z = 1 looking down −Z toward z = −4, where transformAsset pushes
            // each model. The lens is 56 mm with aspect 1024/760 ≈ 1.347, near 1 and far 12.
            camera.setExposure(16.0f, 0.008f, 100.0f)
            camera.lookAt(0.0, 0.0, 1.0, 0.0, 0.0, -4.0, 0.0, 1.0, 0.0)
            camera.setLensProjection(56.0, 1.3473684210526315, 1.0, 12.0)
            // Usage 17: color attachment that can also be sampled by the composite pass.
            val colorTexture = Texture.Builder()
                .width(targetWidth)
                .height(targetHeight)
                .levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(
                    if (cartridgeQuality.lightweightMaterials) {
                        Texture.InternalFormat.RGBA8
                    } else {
                        Texture.InternalFormat.RGBA16F
                    },
                )
                .usage(17)
                .build(engine)
            // Usage 2: depth attachment.
            val depthTexture = Texture.Builder()
                .width(targetWidth)
                .height(targetHeight)
                .levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.DEPTH24)
                .usage(2)
                .build(engine)
            val renderTarget = RenderTarget.Builder()
                .texture(RenderTarget.AttachmentPoint.COLOR, colorTexture)
                .texture(RenderTarget.AttachmentPoint.DEPTH, depthTexture)
                .build(engine)
            val view = engine.createView()
            view.setScene(scene)
            view.setCamera(camera)
            view.setViewport(Viewport(0, 0, targetWidth, targetHeight))
            view.setRenderTarget(renderTarget)
            val renderQuality = view.getRenderQuality()
            renderQuality.hdrColorBuffer = View.QualityLevel.HIGH
            view.setRenderQuality(renderQuality)
            // Dynamic resolution stays off at scale 1, so the rendered area always matches the
            // full texture the compositor samples.
            val dynamicResolutionOptions = view.getDynamicResolutionOptions()
            dynamicResolutionOptions.enabled = false
            dynamicResolutionOptions.minScale = 1.0f
            dynamicResolutionOptions.maxScale = 1.0f
            dynamicResolutionOptions.quality = View.QualityLevel.HIGH
            view.setDynamicResolutionOptions(dynamicResolutionOptions)
            val multiSampleAntiAliasingOptions = view.getMultiSampleAntiAliasingOptions()
            multiSampleAntiAliasingOptions.enabled = true
            multiSampleAntiAliasingOptions.sampleCount = cartridgeQuality.msaaSamples
            view.setMultiSampleAntiAliasingOptions(multiSampleAntiAliasingOptions)
            view.setAntiAliasing(
                if (cartridgeQuality.fxaaEnabled) View.AntiAliasing.FXAA else View.AntiAliasing.NONE,
            )
            val ambientOcclusionOptions = view.getAmbientOcclusionOptions()
            ambientOcclusionOptions.enabled = false
            if (ambientOcclusionOptions.enabled) {
                ambientOcclusionOptions.radius = 0.12f
                ambientOcclusionOptions.intensity = 0.55f
                ambientOcclusionOptions.power = 1.0f
                ambientOcclusionOptions.resolution = 0.5f
            }
            view.setAmbientOcclusionOptions(ambientOcclusionOptions)
            // Bloom follows slotBloomEnabled, at a fixed strength of 0.01.
            val bloomOptions = view.getBloomOptions()
            bloomOptions.enabled = slotBloomEnabled
            bloomOptions.strength = 0.01f
            view.setBloomOptions(bloomOptions)
            view.setShadowingEnabled(false)
            val softShadowOptions = view.getSoftShadowOptions()
            softShadowOptions.penumbraScale = 1.35f
            softShadowOptions.penumbraRatioScale = 1.2f
            view.setSoftShadowOptions(softShadowOptions)
            // Translucent blending keeps alpha in the slot texture, so cards composite over the
            // background. Lightweight quality on a transparent surface writes opaque slot textures
            // instead.
            view.setBlendMode(
                if (cartridgeQuality.lightweightMaterials && transparentCompositeBackground) {
                    View.BlendMode.OPAQUE
                } else {
                    View.BlendMode.TRANSLUCENT
                },
            )
            view.setColorGrading(colorGrading)
            val renderSpec = presented.renderSpec
            // Each distinct model path is read once per call and its bytes are shared by every
            // slot that uses it. Initial assets override the bundled file by path.
            val bytes = loadedModels.getOrPut(renderSpec.modelAsset) {
                modelBytes.read(renderSpec.modelAsset) { path ->
                    initialAssets?.models?.get(path) ?: readCartridgeAsset(path)
                }
            }
            val asset = createAsset(renderSpec, bytes)
            scene.addEntities(asset.entities)
            // Lightweight quality adds no sun light, and the slot then holds an empty light list.
            val lights = if (cartridgeQuality.lightweightMaterials) emptyList() else addLights(scene)
            val slot = OffscreenSlot(
                index,
                asset,
                presented.renderSpec,
                scene,
                view,
                cameraEntity,
                colorTexture,
                depthTexture,
                renderTarget,
                lights,
            )
            // The initial pose is applied before the slot joins the list; lastPose records it for
            // later comparison.
            applySlotPose(slot, presented.transform)
            slots.add(slot)
        }
        // After all synchronous loads, the loader's retained CPU-side resource data is released.
        resourceLoader.evictResourceData()
    }

    /**
     * Also called on the read worker thread from readNextAssetInput.
     */
    internal fun readCartridgeAsset(path: String): ByteArray =
        CartridgeAssetSource(context).read(path)

    /**
     * Synchronous load on the calling thread, used when a rebind finds no cached asset.
     */
    private fun createAsset(spec: CartridgeRenderSpec): FilamentAsset =
        createAsset(
            spec,
            modelBytes.read(spec.modelAsset) { path -> readCartridgeAsset(path) },
            readCoverBytes(spec),
        )

    /**
     * Creates the asset, loads its resources synchronously, then finishes setup. coverBytes
     * defaults to reading the cover for spec.
     */
    private fun createAsset(
        spec: CartridgeRenderSpec,
        bytes: ByteArray,
        coverBytes: PreparedCartridgeCover? = readCoverBytes(spec),
    ): FilamentAsset {
        val asset = createUnloadedAsset(spec, bytes)
        resourceLoader.loadResources(asset)
        finishAssetLoad(asset, spec, coverBytes)
        return asset
    }

    private fun createUnloadedAsset(spec: CartridgeRenderSpec, bytes: ByteArray): FilamentAsset =
        assetLoader.createAsset(ByteBuffer.wrap(bytes))
            ?: error("Unable to create Filament asset: ${spec.modelAsset}")

    /**
     * Shared by synchronous loads and completed async preloads. The source data is released first,
     * then the normalising base transform is recorded, then shell appearance and cover are
     * applied.
     */
    private fun finishAssetLoad(
        asset: FilamentAsset,
        spec: CartridgeRenderSpec,
        coverBytes: PreparedCartridgeCover? = readCoverBytes(spec),
    ) {
        asset.releaseSourceData()
        baseAssetTransforms[asset.root] = transformAsset(asset)
        applyShellAppearance(asset, spec)
        applyCoverTexture(asset, spec, coverBytes)
    }

    /**
     * For the production model without a cover file, "embedded" means keeping the model's own
     * label (null); any other coverAsset is read from app assets, and failures quietly give null.
     * Every other spec reads coverFilePath from disk only when it is a regular file, logging
     * failures. This also runs on the read worker.
     */
    private fun readCoverBytes(spec: CartridgeRenderSpec): PreparedCartridgeCover? {
        if (spec.modelAsset == "models/melravia-gba-cartridge-production.glb" && spec.coverFilePath == null) {
            if (spec.coverAsset == "embedded") {
                return null
            }
            return runCatching {
                context.assets.open(spec.coverAsset).use { stream ->
                    CartridgeCoverPreparation.prepare(stream.readBytes())
                }
            }.getOrNull()
        }
        val coverFilePath = spec.coverFilePath ?: return null
        return runCatching {
            File(coverFilePath)
                .takeIf { it.isFile }
                ?.readBytes()
                ?.let { CartridgeCoverPreparation.prepare(it) }
        }.onFailure {
            Log.w("PocketLink3DPhase2", "cover read failed; gameId=${spec.gameId}; path=$coverFilePath", it)
        }.getOrNull()
    }

    private fun applyCoverTexture(
        asset: FilamentAsset,
        spec: CartridgeRenderSpec,
        coverBytes: PreparedCartridgeCover?,
    ) {
        val coverFilePath = spec.coverFilePath
        // A non-production model without a cover file keeps its own label material, and any cover
        // texture this asset previously owned is destroyed.
        if (coverFilePath == null && spec.modelAsset != "models/melravia-gba-cartridge-production.glb") {
            defaultCoverBindings.remove(asset)
            coverTextures.remove(asset)?.let { engine.destroyTexture(it) }
            return
        }
        // A decode failure is logged and treated like a missing cover, so a default cover is
        // generated instead.
        val decodedTexture = coverBytes?.let { cover ->
            runCatching { cover.createTexture(engine) }
                .onFailure {
                    Log.w("PocketLink3DPhase2", "cover decode failed; using default cover; gameId=${spec.gameId}", it)
                }
                .getOrNull()
        }
        val binding = if (decodedTexture == null) {
            // decodeFailed is true when a cover was expected (a file path, or a non-embedded
            // asset) but nothing decoded; the embedded production cover gives false.
            DefaultCoverBinding(spec.gameId, coverFilePath != null || spec.coverAsset != "embedded")
        } else {
            null
        }
        // Without a decoded cover, a generated default cover is drawn into a new texture.
        val texture = decodedTexture ?: Texture.Builder()
            .width(768)
            .height(768)
            .levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.SRGB8_A8)
            .build(engine)
            .also {
                // binding is non-null here because this branch runs only when decodedTexture is
                // null, which is exactly when binding was created.
                uploadDefaultCover(
                    it,
                    binding!!,
                    SystemClock.uptimeMillis(),
                    true,
                    spec.shellColor ?: DEFAULT_CARTRIDGE_SHELL_COLOR,
                )
            }
        val sampler = if (decodedTexture == null) defaultCoverSampler else coverSampler
        // lowAppearance binds covers itself. Otherwise, every material instance named gblabel, in
        // any letter case, gets the first of the two texture parameters that its material
        // declares.
        var bound = lowAppearance?.bindCover(asset, texture, sampler) ?: false
        if (lowAppearance == null) {
            for (instance in asset.instance.materialInstances) {
                if (instance.name.equals("gblabel", ignoreCase = true)) {
                    val material = instance.material
                    val parameter = COVER_TEXTURE_PARAMETERS.firstOrNull { material.hasParameter(it) }
                    if (parameter != null) {
                        instance.setParameter(parameter, texture, sampler)
                        bound = true
                    }
                }
            }
        }
        // A texture that could not be bound is destroyed, and whatever cover the asset had before
        // stays in place.
        if (!bound) {
            engine.destroyTexture(texture)
            Log.w("PocketLink3DPhase2", "GLB has no supported label texture parameter; gameId=${spec.gameId}")
            return
        }
        // The old cover is freed only after the new texture has been bound.
        coverTextures.remove(asset)?.let { engine.destroyTexture(it) }
        coverTextures[asset] = texture
        if (binding == null) {
            defaultCoverBindings.remove(asset)
        } else {
            defaultCoverBindings[asset] = binding
        }
        Log.i("PocketLink3DPhase2", "custom 3D cover applied; gameId=${spec.gameId}; path=$coverFilePath")
    }

    // Redraws the default cover only when its presentation key changed; returns whether it was redrawn.
    private fun uploadDefaultCover(
        texture: Texture,
        binding: DefaultCoverBinding,
        now: Long,
        animate: Boolean,
        shell: Int,
    ): Boolean {
        // Presentation depends on the game's cover flow state and whether decoding failed; frame
        // and moment advance with time only when animate is true.
        val presentation = CoverPresentationPolicy.resolve(
            false,
            coverFlowStore.visualState(binding.gameId),
            if (binding.decodeFailed) CoverDecodeStage.FAILED else CoverDecodeStage.NONE,
        )
        val frame = CoverPresentationPolicy.frame(presentation, now, animate)
        // The gesture animates only while the window has focus, and is told whether this game is
        // the selected one.
        val moment = mimiGesture.moment(
            binding.gameId,
            now,
            animate && hasWindowFocus(),
            binding.gameId == presentationFrame.selectedGameId,
        )
        // The texture is redrawn only when any part of this key differs from the key stored at the
        // last upload.
        val key = "$coverLanguage:$presentation:$frame:$moment:$shell"
        if (binding.key == key) {
            return false
        }
        // The full atlas is uploaded to mip level 0 as RGBA bytes.
        texture.setImage(
            engine,
            0,
            Texture.PixelBufferDescriptor(
                DefaultCoverArt.atlasPixels(presentation, frame, coverLanguage, moment, shell),
                Texture.Format.RGBA,
                Texture.Type.UBYTE,
            ),
        )
        binding.key = key
        return true
    }

    /**
     * Skipped while the view is hidden. Only assets currently in slots are visited, so a cached
     * asset's default cover catches up on the first tick after it returns to a slot.
     */
    private fun updateDefaultCoverTextures(now: Long, animate: Boolean) {
        if (!isShown) {
            return
        }
        for (slot in slots) {
            val binding = defaultCoverBindings[slot.asset] ?: continue
            val texture = coverTextures[slot.asset] ?: continue
            val shell = slot.renderSpec.shellColor ?: DEFAULT_CARTRIDGE_SHELL_COLOR
            if (uploadDefaultCover(texture, binding, now, animate, shell)) {
                dirtyRenderSlotIds.add(slot.renderSlotId)
                compositeDirty = true
            }
        }
    }

    /**
     * lowAppearance, when present, takes the whole call; the full-quality path also learns whether
     * the model is the production cartridge.
     */
    private fun applyShellAppearance(asset: FilamentAsset, spec: CartridgeRenderSpec) {
        if (lowAppearance != null) {
            lowAppearance.apply(asset, spec.shellColor, spec.shellMaterial)
            return
        }
        shellAppearance.apply(
            asset,
            spec.shellColor,
            spec.shellMaterial,
            spec.modelAsset == "models/melravia-gba-cartridge-production.glb",
        )
    }

    private fun Float.srgbChannelToLinear(): Float =
        if (this <= 0.04045f) this / 12.92f else ((this + 0.055f) / 1.055f).pow(2.4f)

    /**
     * Builds T·S·R: a vertex is first turned −90° about Y, then scaled by 1/radius, then offset by
     * the negated scaled box centre, with z pushed to −4. For example, half extents (0.5, 0.8,
     * 0.1) give radius 0.8 and scale 1.25. The result goes onto the root entity, and a copy is
     * returned for baseAssetTransforms.
     */
    private fun transformAsset(asset: FilamentAsset): FloatArray {
        val aabb = asset.boundingBox
        val radius = max(aabb.halfExtent[0], max(aabb.halfExtent[1], aabb.halfExtent[2]))
        val modelZoom = 1f
        val modelTransformScale = (1f / radius) * modelZoom
        val modelTransform = FloatArray(16)
        android.opengl.Matrix.setIdentityM(modelTransform, 0)
        android.opengl.Matrix.translateM(
            modelTransform,
            0,
            -aabb.center[0] * modelTransformScale,
            -aabb.center[1] * modelTransformScale,
            -4f - aabb.center[2] * modelTransformScale
        )
        android.opengl.Matrix.scaleM(
            modelTransform,
            0,
            modelTransformScale,
            modelTransformScale,
            modelTransformScale,
        )
        val carouselSweep = FloatArray(16)
        android.opengl.Matrix.setRotateM(carouselSweep, 0, -90f, 0f, 1f, 0f)
        val modelTransformWithCarouselSweep = FloatArray(16)
        android.opengl.Matrix.multiplyMM(
            modelTransformWithCarouselSweep,
            0,
            modelTransform,
            0,
            carouselSweep,
            0,
        )
        val transformManager = engine.transformManager
        transformManager.setTransform(
            transformManager.getInstance(asset.root),
            modelTransformWithCarouselSweep,
        )
        return modelTransformWithCarouselSweep.copyOf()
    }

    /**
     * Returns false without touching the transform when all four angles equal the last applied
     * pose, so callers dirty only slots whose pose really changed. The final transform is
     * screenRoll · base · (yaw · pitch · roll): the dynamic rotation acts in model space before
     * normalisation, and screen roll turns the placed model about the world Z axis, the camera's
     * line of sight.
     */
    private fun applySlotPose(
        slot: OffscreenCartridgeSurface.OffscreenSlot,
        pose: CartridgeSlotTransform,
    ): Boolean {
        val modelPose =
            OffscreenCartridgeSurface.OffscreenModelPose(
                yaw = pose.modelYaw,
                pitch = pose.modelPitch,
                roll = pose.modelRoll,
                screenRoll = pose.modelScreenRoll,
            )
        if (slot.lastPose == modelPose) return false
        // Every bound asset has a base entry from finishAssetLoad; a missing one throws with the
        // game id.
        val baseTransform =
            checkNotNull(baseAssetTransforms[slot.asset.root]) {
                "Missing base transform for ${slot.renderSpec.gameId}"
            }
        android.opengl.Matrix.setRotateM(poseYawMatrix, 0, pose.modelYaw, 0f, 1f, 0f)
        android.opengl.Matrix.setRotateM(posePitchMatrix, 0, pose.modelPitch, 1f, 0f, 0f)
        android.opengl.Matrix.setRotateM(poseRollMatrix, 0, pose.modelRoll, 0f, 0f, 1f)
        android.opengl.Matrix.multiplyMM(
            poseYawPitchMatrix,
            0,
            poseYawMatrix,
            0,
            posePitchMatrix,
            0
        )
        android.opengl.Matrix.multiplyMM(
            poseDynamicRotation,
            0,
            poseYawPitchMatrix,
            0,
            poseRollMatrix,
            0
        )
        android.opengl.Matrix.multiplyMM(
            poseLocalTransform,
            0,
            baseTransform,
            0,
            poseDynamicRotation,
            0,
        )
        android.opengl.Matrix.setRotateM(
            poseScreenRollMatrix,
            0,
            pose.modelScreenRoll,
            0f,
            0f,
            1f,
        )
        android.opengl.Matrix.multiplyMM(
            poseFinalTransform,
            0,
            poseScreenRollMatrix,
            0,
            poseLocalTransform,
            0,
        )
        val transformManager = engine.transformManager
        transformManager.setTransform(
            transformManager.getInstance(slot.asset.root),
            poseFinalTransform,
        )
        // The pose is recorded only after the transform is set. Rebinding resets it to null, which
        // forces the next call to apply.
        slot.lastPose = modelPose
        return true
    }

    /**
     * Drives a spot light that travels diagonally across plastic shells. center is the sweep
     * progress, and a negative value switches the light off. The return value reports whether
     * scene or light state changed, so the caller can dirty the slot. Lightweight quality never
     * uses it.
     */
    private fun updatePlasticSweep(
        slot: OffscreenCartridgeSurface.OffscreenSlot,
        center: Float,
    ): Boolean {
        if (cartridgeQuality.lightweightMaterials) return false
        // !(center >= 0f) also treats NaN as off. Any shell material other than original plastic
        // switches the light off too.
        if (!(center >= 0f) || slot.renderSpec.shellMaterial != CartridgeShellMaterial.ORIGINAL_PLASTIC) {
            // If the light is already off there is nothing to change. Switching off only removes
            // the light from the scene; the entity is kept for reuse.
            if (!slot.plasticSweepActive) return false
            slot.plasticSweepLight?.let(slot.scene::removeEntity)
            slot.plasticSweepActive = false
            return true
        }

        // Created lazily, once per slot, on light channel 1 only, so it lights just the
        // renderables opted in below. It starts at zero intensity.
        val light = slot.plasticSweepLight ?: EntityManager.get().create().also { entity ->
            LightManager.Builder(LightManager.Type.SPOT)
                .lightChannel(0, false)
                .lightChannel(1, true)
                .position(0f, 0f, -1.5f)
                .direction(0f, 0f, -1f)
                .falloff(6f)
                .spotLightCone(0.020f, 0.620f)
                .intensity(0f)
                .castShadows(false)
                .build(engine, entity)
            slot.plasticSweepLight = entity
        }
        val renderableManager = engine.renderableManager
        // Channel assignment runs only on the off-to-on transition; a renderable with any
        // non-plastic primitive has channel 1 cleared.
        if (!slot.plasticSweepActive) {
            // Only renderables made entirely of plastic shell materials receive the sweep light.
            slot.asset.entities.forEach { entity ->
                val instance = renderableManager.getInstance(entity)
                if (instance != 0) {
                    val plastic = (0 until renderableManager.getPrimitiveCount(instance)).all { index ->
                        renderableManager.getMaterialInstanceAt(instance, index).name in
                            setOf("Cartrough", "CartroughRear", "cARTsmooth", "cARTsmoothRear")
                    }
                    renderableManager.setLightChannel(instance, 1, plastic)
                }
            }
        }
        // Added to the scene only on that transition, which keeps the light from being added
        // twice.
        if (!slot.plasticSweepActive) slot.scene.addEntity(light)
        slot.plasticSweepActive = true
        val lightManager = engine.lightManager
        val instance = lightManager.getInstance(light)
        val envelope = CartridgeSweepPolicy.envelope(center)
        // Position moves linearly with center: 0 gives (−1.65, 0.95), 0.5 gives (0, 0) and 1 gives
        // (1.65, −0.95), always at z = −1.5.
        lightManager.setPosition(
            instance,
            -1.65f + center * 3.3f,
            0.95f - center * 1.9f,
            -1.5f,
        )
        // Brightness follows the policy's envelope for this progress, scaled from a peak of 90,000
        // candela.
        lightManager.setIntensityCandela(instance, 90_000f * envelope)
        return true
    }

    /**
     * Adds a single white sun key light to a full-quality slot scene and returns its entity id, so
     * teardown can remove it.
     */
    private fun addLights(scene: Scene): List<Int> {
        fun frontCos(y: Float, p: Float, r: Float): Float =
            -r / sqrt(y * y + p * p + r * r)

        val y = -0.55f
        val p = -0.65f
        val r = -0.70f
        val fc = frontCos(y, p, r)
        val keyIntensity = 32_000.0f
        val ki = fc * keyIntensity / frontCos(y, p, r)
        Log.i(
            "PocketLink3DPhase2",
            "studio key sideStudy=false direction=$y,$p,$r intensity=$ki",
        )
        return listOf(
            addLight(scene, y, p, r, ki, 1f, 1f, 1f, castsShadows = false),
        )
    }

    /**
     * Creates a sun light with an angular radius of 1.9, adds it to the scene and returns the new
     * entity; the caller owns its destruction.
     */
    private fun addLight(
        scene: Scene,
        x: Float,
        y: Float,
        z: Float,
        intensity: Float,
        red: Float,
        green: Float,
        blue: Float,
        castsShadows: Boolean = false,
    ): Int {
        val light = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.SUN)
            .sunAngularRadius(1.9f)
            .intensity(intensity)
            .direction(x, y, z)
            .color(red, green, blue)
            .castShadows(castsShadows)
            .build(engine, light)
        scene.addEntity(light)
        return light
    }

    /**
     * Builds one quad per CartridgePresentationSlot value, or none for the EMPTY probe variant,
     * each with its own material instance. A visual slot missing from the frame still gets a card
     * at alpha 0 showing the first slot's texture, so later frames can reveal it without creating
     * entities.
     */
    private fun createCompositeCards() {
        val caseVisualSlots =
            when (compositorProbeVariant) {
                CompositorProbeVariant.EMPTY -> emptyList()
                else -> CartridgePresentationSlot.values().toList()
            }
        val fallbackTexture = slots.firstOrNull()?.colorTexture
        caseVisualSlots.forEach { visualSlot ->
            val presentedSlot =
                presentationFrame.slots.firstOrNull { it.slot == visualSlot }
            val colorTexture =
                presentedSlot
                    ?.let { presentationFrame.slots.indexOf(it) }
                    ?.let(slots::getOrNull)
                    ?.colorTexture
                    ?: fallbackTexture
                    ?: return@forEach
            // Each card needs its own instance, because alpha, brightness, clip and texture differ
            // per card.
            val material = compositorMaterial.createInstance()
            material.setParameter(
                "cardTexture",
                compositeTexture(colorTexture),
                compositeSampler,
            )
            material.setParameter("alpha", if (presentedSlot == null) 0f else 1f)
            material.setParameter("sideBrightness", presentedSlot?.transform?.carouselBrightness ?: 1f)
            // The clip line starts at NDC y = −4, below the screen, so nothing is hidden until
            // applyCompositeTransforms sets the real clip.
            material.setParameter("insertionClip", -4f, 0.001f)
            val entity = EntityManager.get().create()
            // Culling is disabled, so the fixed box never hides a card however its transform moves
            // it.
            RenderableManager.Builder(1)
                .boundingBox(Box(0f, 0f, 0f, 2f, 2f, 0.01f))
                .culling(false)
                .castShadows(false)
                .receiveShadows(false)
                .geometry(
                    0,
                    RenderableManager.PrimitiveType.TRIANGLES,
                    compositorVertexBuffer,
                    compositorIndexBuffer,
                    0,
                    6,
                )
                .material(0, material)
                .build(engine, entity)
            // The card transform is set later through the transform manager, so the entity needs a
            // transform component.
            if (!engine.transformManager.hasComponent(entity)) {
                engine.transformManager.create(entity)
            }
            // The starting blend order follows the enum ordinal; applyCompositeTransforms replaces
            // it per frame layout.
            engine.renderableManager.setBlendOrderAt(
                engine.renderableManager.getInstance(entity),
                0,
                visualSlot.ordinal
            )
            compositeScene.addEntity(entity)
            compositeCards.add(
                CompositeCard(visualSlot, entity, material)
            )
        }
    }

    /**
     * An orthographic volume of −1..1 on both axes means world X/Y equal NDC, which the card
     * matrices and the shader's clip line rely on. With post-processing and anti-aliasing off,
     * slot colours pass through unchanged.
     */
    private fun configureCompositeView() {
        compositeCamera.setProjection(
            Camera.Projection.ORTHO,
            -1.0,
            1.0,
            -1.0,
            1.0,
            0.1,
            10.0,
        )
        compositeCamera.lookAt(
            0.0,
            0.0,
            1.0,
            0.0,
            0.0,
            0.0,
            0.0,
            1.0,
            0.0
        )
        compositeView.scene = compositeScene
        compositeView.camera = compositeCamera
        compositeView.blendMode =
            if (transparentCompositeBackground) View.BlendMode.TRANSLUCENT else View.BlendMode.OPAQUE
        compositeView.isPostProcessingEnabled = false
        compositeView.antiAliasing = View.AntiAliasing.NONE
    }

    /**
     * The swap chain follows the native window: a new surface replaces it and forces a redraw, and
     * a detach destroys it and waits for the engine to drain.
     */
    private fun configureSurfaceCallbacks() {
        uiHelper.renderCallback =
            object : UiHelper.RendererCallback {
                override fun onNativeWindowChanged(surface: Surface) {
                    if (destroyed) return
                    swapChain?.let(engine::destroySwapChain)
                    swapChain = engine.createSwapChain(surface, uiHelper.swapChainFlags)
                    // Admission state from the old surface must not carry over to the new one.
                    requiredFrameAdmission.resetForSurface()
                    compositeDirty = true
                    scheduleFrameIfNeeded()
                }

                override fun onDetachedFromSurface() {
                    if (destroyed) return
                    swapChain?.let(engine::destroySwapChain)
                    swapChain = null
                    // Waits until queued GPU work has finished before the old surface goes away.
                    engine.flushAndWait()
                }

                override fun onResized(width: Int, height: Int) {
                    if (!destroyed && width > 0 && height > 0) {
                        resizeComposite(width, height)
                    }
                }
            }
    }

    /**
     * Zero or negative sizes are ignored. Otherwise the composite viewport and every card
     * transform are recomputed for the new pixel size, and a frame is requested.
     */
    private fun resizeComposite(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        compositeView.viewport = Viewport(0, 0, width, height)
        applyCompositeTransforms(width, height)
        compositeDirty = true
        scheduleFrameIfNeeded()
        Log.i(
            "PocketLink3DPhase2",
            "offscreen composite resized; viewport=${width}x${height}",
        )
    }

    var insertionDockY: Float = 492f
        set(value) {
            field = value
            insertionDock?.designY = value
            insertionDock?.resize(width, height)
            compositeDirty = true
            scheduleFrameIfNeeded()
        }

    /**
     * Has no effect on the dock while none exists, but still forces a composite redraw.
     */
    fun setInsertionDockOpacity(value: Float) {
        insertionDock?.opacity(value)
        compositeDirty = true
        scheduleFrameIfNeeded()
    }

    /**
     * Only a dock that reports an actual theme change triggers a redraw.
     */
    fun refreshTheme() {
        val dark = GameTransitionPalette.from(context) == GameTransitionPalette.DARK
        if (insertionDock?.refreshTheme(dark) == true) {
            compositeDirty = true
            scheduleFrameIfNeeded()
        }
    }

    /**
     * null releases the dock. Otherwise an existing dock is realigned and made fully opaque, or a
     * new one is created in the composite scene for the current theme. Either way it then gets the
     * current design Y and view size.
     */
    fun setInsertionDock(alignment: CartridgeInsertionAlignment?) {
        if (alignment == null) {
            insertionDock?.release()
            insertionDock = null
        } else {
            val current = insertionDock
            if (current != null) {
                current.realign(alignment)
                current.opacity(1f)
            } else {
                val dark =
                    GameTransitionPalette.from(context) == GameTransitionPalette.DARK
                insertionDock = CartridgeDockMesh(engine, compositeScene, alignment, dark)
            }
        }
        insertionDock?.designY = insertionDockY
        insertionDock?.resize(width, height)
        compositeDirty = true
        scheduleFrameIfNeeded()
        Log.i(
            "PocketInsertion",
            "dock configured; viewport=${width}x${height}; alignment=$alignment",
        )
    }

    /**
     * Maps each presented slot from the 1280 × 720 design canvas to NDC. For example, a 1080 ×
     * 1920 surface gives scale = min(0.844, 2.667) = 0.844 and contentOffset ≈ 777.8, which
     * centres the design vertically. Each material parameter and transform is written only when it
     * differs from the value last submitted for that card.
     */
    private fun applyCompositeTransforms(width: Int, height: Int) {
        insertionDock?.resize(width, height)
        val verticalCrop = height.toFloat() / compositeVerticalCropFraction
        val scale = min(width.toFloat() / 1280f, verticalCrop / 720f)
        val contentOffset = (verticalCrop / scale - 720f) * 0.5f
        val halfScreenHeight = verticalCrop * 0.5f
        // Converts the design lip Y into NDC y with the same mapping used for card centres.
        // clipSlope, one design pixel in NDC, becomes the shader's feather width.
        val clipIntercept = insertionOcclusionY?.let { clipBottom ->
            (halfScreenHeight - (clipBottom + contentOffset) * scale) * 2f / height
        } ?: -4f
        val clipSlope = scale * 2f / height
        val inactiveAlpha = 0f
        compositeCards.forEach { card ->
            if (card.submissions.clipChanged(clipIntercept, clipSlope)) {
                card.materialInstance.setParameter("insertionClip", clipIntercept, clipSlope)
            }
            val slot = presentationFrame.slots.firstOrNull { it.slot == card.presentationSlot }
            if (slot == null) {
                // Cards without a presented slot are hidden by alpha 0 and keep their last
                // transform.
                if (card.submissions.alphaChanged(inactiveAlpha)) {
                    card.materialInstance.setParameter("alpha", inactiveAlpha)
                }
                return@forEach
            }
            if (card.submissions.alphaChanged(slot.transform.alpha)) {
                card.materialInstance.setParameter("alpha", slot.transform.alpha)
            }
            if (card.submissions.brightnessChanged(slot.transform.carouselBrightness)) {
                card.materialInstance.setParameter("sideBrightness", slot.transform.carouselBrightness)
            }
            // Focus in [0, 1] widens the card by a factor from 1.025 to 1.17, heightens it by a
            // factor from 1.03 to 1.32, and raises its centre by up to 18 surface pixels.
            val focus = slot.transform.viewFocusCorrection.coerceIn(0f, 1f)
            // Design x = 640 maps to NDC x = 0.
            val centerX = (slot.transform.centerX - 640f) * scale * 2f / width
            val fit = 612f * scale * slot.transform.viewScale * 2f / width * (focus * 0.145f + 1.025f)
            val centerY = (halfScreenHeight - (slot.transform.centerY + contentOffset) * scale) * 2f / height -
                18f * focus * 2f / height
            val baseHeight = 454f * scale
            val fillH = slot.transform.viewScale * baseHeight * 2f / height * (focus * 0.29f + 1.03f)
            val matrix = card.transform
            Matrix.setIdentityM(matrix, 0)
            // The matrix is column-major. Elements 0 and 1 hold the card's X axis and elements 4
            // and 5 its Y axis. The width/height factors keep the roll a true rotation in pixels
            // despite a non-square viewport, and cos(yaw) narrows the card as it turns.
            val roll = Math.toRadians((slot.transform.viewRoll - slot.transform.viewRollCorrection).toDouble())
            val cosRoll = cos(roll).toFloat()
            val sinRoll = sin(roll).toFloat()
            val yaw = Math.toRadians(slot.transform.viewYaw.toDouble())
            val yawFit = fit * cos(yaw).toFloat()
            val yawX = cosRoll * yawFit
            matrix[0] = yawX
            val yawY = -sinRoll * yawFit * width / height
            matrix[1] = yawY
            val fillHRoll = sinRoll * fillH * height / width
            matrix[4] = fillHRoll
            val fillVRoll = cosRoll * fillH
            matrix[5] = fillVRoll
            val lift = -0.04000002f
            // The translation subtracts lift times the rolled Y axis and adds the matching
            // unrolled term, both computed from the unhalved columns.
            matrix[12] = centerX - fillHRoll * lift
            matrix[13] = centerY + baseHeight * 2f / height * lift - lift * fillVRoll
            // The axis columns are halved after the translation has been computed from their full
            // values.
            matrix[0] = yawX * 0.5f
            matrix[1] = yawY * 0.5f
            matrix[4] = fillHRoll * 0.5f
            matrix[5] = fillVRoll * 0.5f
            if (card.submissions.transformChanged(matrix)) {
                val instance = engine.transformManager.getInstance(card.entity)
                engine.transformManager.setTransform(instance, matrix)
            }
        }
        // A second pass sets blend order per presented slot from the frame, so overlapping
        // translucent cards draw in a fixed order.
        compositeCards.forEach { card ->
            val slot = presentationFrame.slots.firstOrNull { it.slot == card.presentationSlot } ?: return@forEach
            val blendOrder = CartridgePresentationResources.blendOrder(presentationFrame, slot)
            if (card.submissions.blendOrderChanged(blendOrder)) {
                engine.renderableManager.setBlendOrderAt(
                    engine.renderableManager.getInstance(card.entity),
                    0,
                    blendOrder,
                )
            }
        }
    }

    /**
     * Ignored for an empty list or once destruction has begun. The game list is recorded right
     * away for preload dispositions and snapshotHostState, but layout waits until the next frame
     * flushes the submission. The current yaw and pitch offsets are captured at this moment.
     */
    fun submitLibraryFrame(
        games: List<CartridgeRenderSpec>,
        selectedIndex: Int,
        progress: Float,
        motion: Float,
        idleFloat: Float,
        overlayVisible: Boolean,
        horizontalOffset: Float = 0f,
    ) {
        if (games.isEmpty() || destroyed || destroyRequested) return
        dynamicProbeSpecs = games
        librarySubmission.offer(
            CartridgeLibrarySubmission(
                games,
                selectedIndex,
                progress,
                motion,
                idleFloat,
                overlayVisible,
                horizontalOffset,
                libraryYawOffset,
                libraryPitchOffset,
            ),
        )
        scheduleFrameIfNeeded()
    }

    /**
     * Applies the pending library submission inside the frame callback. Outside the probe it then
     * updates the motion flag and asks for a preload window around the new selection.
     */
    private fun flushLibrarySubmission() {
        val submission = librarySubmission.take() ?: return
        flushingLibrarySubmission = true
        try {
            submitPresentationFrame(submission.presentation())
        } finally {
            flushingLibrarySubmission = false
        }
        if (!runDynamicProbe) {
            productionMotionActive =
                abs(submission.progress) > 0.008f ||
                    abs(submission.motion) > 0.035f
            // Motion outranks progress. Values within ±0.01 keep the previous direction; for
            // example, motion 0.005 with progress −0.2 gives −1.
            val direction = when {
                submission.motion < -0.01f -> -1
                submission.progress < -0.01f -> -1
                submission.motion > 0.01f -> 1
                submission.progress > 0.01f -> 1
                else -> productionPreloadDirection
            }
            requestProductionAssetPreload(
                submission.games,
                submission.selectedIndex,
                direction,
            )
        }
    }

    /**
     * Applies a frame either by a fast path that only updates poses and transforms, or by a reuse
     * plan that may rebind physical slots to other assets. It returns early when the host is
     * destroyed or the frame equals the current one.
     */
    fun submitPresentationFrame(next: CartridgePresentationFrame) {
        librarySubmission.clear()
        if (destroyed || next == presentationFrame) return
        // The fast path needs the planner's resources unchanged and every visual slot already
        // mapped to a physical slot with the same spec.
        if (CartridgePresentationResources.unchanged(presentationFrame, next) &&
            next.slots.all { slot ->
                val slotId = presentationAssignments[slot.slot]
                slots.any { it.renderSlotId == slotId && it.renderSpec == slot.renderSpec }
            }
        ) {
            next.slots.forEach { slot ->
                val renderSlotId = presentationAssignments.getValue(slot.slot)
                val offscreen = slots.first { it.renderSlotId == renderSlotId }
                // Only slots whose pose really changed are re-rendered.
                if (applySlotPose(offscreen, slot.transform)) dirtyRenderSlotIds += renderSlotId
            }
            presentationFrame = next
            if (width > 0 && height > 0) applyCompositeTransforms(width, height)
            compositeDirty = true
            scheduleFrameIfNeeded()
            return
        }

        val submitStart = System.nanoTime()
        // The planner compares the physical slots' current specs with the next frame. It lists
        // slots to rebind to another asset, slots to re-render in place, and the new mapping of
        // visual slot to physical slot.
        val plan = CartridgeRenderSlotReusePlanner.plan(
            slots.map { CartridgeRenderSlotState(it.renderSlotId, it.renderSpec) },
            next,
        )
        val assignments = plan.assignments.associateBy { it.renderSlotId }
        // The old asset leaves the scene, the asset for the new spec is taken from the cache, and
        // the outgoing asset is cached under its old spec. Taking before caching keeps the
        // incoming asset out of the eviction pass that cacheAsset may run. A miss loads
        // synchronously.
        plan.rebindRenderSlotIds.forEach { renderSlotId ->
            val slot = slots.first { it.renderSlotId == renderSlotId }
            val spec = assignments.getValue(renderSlotId).presented.renderSpec
            slot.scene.removeEntities(slot.asset.entities)
            val cached = takeCachedAsset(spec)
            cacheAsset(slot.renderSpec, slot.asset)
            slot.asset = cached?.asset ?: createAsset(spec)
            // A cache hit shares the key fields but may differ in others, such as shell colour or
            // material, so the appearance is reapplied.
            if (cached != null && cached.renderSpec != spec) {
                applyShellAppearance(slot.asset, spec)
                if (cached.renderSpec.coverFilePath != spec.coverFilePath ||
                    cached.renderSpec.coverRevision != spec.coverRevision
                ) {
                    applyCoverTexture(
                        asset = slot.asset,
                        spec = spec,
                        coverBytes = readCoverBytes(spec),
                    )
                }
            }
            slot.renderSpec = spec
            // Clearing lastPose forces the pose to be applied to the new asset's root.
            slot.lastPose = null
            slot.scene.addEntities(slot.asset.entities)
            Log.i(
                "PocketLink3DPhase2",
                "asset rebind; cacheHit=${cached != null}; gameId=${spec.gameId}",
            )
        }
        // Retained resource data is trimmed once, after all rebinds.
        if (plan.rebindRenderSlotIds.isNotEmpty()) {
            // Trim retained resource data once after rebinding.
            resourceLoader.evictResourceData()
        }
        (plan.rerenderRenderSlotIds - plan.rebindRenderSlotIds).forEach { renderSlotId ->
            val slot = slots.first { it.renderSlotId == renderSlotId }
            val spec = assignments.getValue(renderSlotId).presented.renderSpec
            // Rerender-only slots keep their asset. The new appearance is applied, and a new cover
            // is read only when the path or revision changed.
            val previous = slot.renderSpec
            applyShellAppearance(slot.asset, spec)
            if (previous.coverFilePath != spec.coverFilePath ||
                previous.coverRevision != spec.coverRevision
            ) {
                applyCoverTexture(
                    asset = slot.asset,
                    spec = spec,
                    coverBytes = readCoverBytes(spec),
                )
            }
            slot.renderSpec = spec
        }
        // Both rebound and re-rendered slots must be drawn again.
        dirtyRenderSlotIds += plan.rerenderRenderSlotIds
        plan.assignments.forEach { assignment ->
            val slot = slots.first { it.renderSlotId == assignment.renderSlotId }
            if (applySlotPose(slot, assignment.presented.transform)) {
                dirtyRenderSlotIds += slot.renderSlotId
            }
        }
        // The mapping is rebuilt from the plan, so card lookups below see the new assignments.
        presentationAssignments.clear()
        plan.assignments.forEach { assignment ->
            presentationAssignments[assignment.presentationSlot] = assignment.renderSlotId
        }
        // Cards without a physical slot go transparent. The others point at their slot's texture,
        // rebinding the parameter only when the texture differs from the one last submitted.
        compositeCards.forEach { card ->
            val renderSlotId = presentationAssignments[card.presentationSlot]
            if (renderSlotId == null) {
                if (card.submissions.alphaChanged(0f)) card.materialInstance.setParameter("alpha", 0f)
                return@forEach
            }
            val slot = slots.first { it.renderSlotId == renderSlotId }
            val composite = compositeTexture(slot.colorTexture)
            if (card.submissions.textureChanged(composite)) {
                card.materialInstance.setParameter("cardTexture", composite, compositeSampler)
            }
        }
        presentationFrame = next
        // Card transforms need a measured size; before layout they wait for the first resize.
        if (width > 0 && height > 0) applyCompositeTransforms(width, height)
        compositeDirty = true
        scheduleFrameIfNeeded()
        // Timing is logged only when some slot was rebound or re-rendered.
        if (plan.rebindRenderSlotIds.isNotEmpty() || plan.rerenderRenderSlotIds.isNotEmpty()) {
            val routePreparationMs = "%.2f".format((System.nanoTime() - submitStart) / 1_000_000.0)
            Log.i(
                "PocketLink3DPhase2",
                "presentation submitted; " +
                    "rebind=${plan.rebindRenderSlotIds.size}; rerender=${plan.rerenderRenderSlotIds.size}; " +
                    "recompose=1; submitMs=$routePreparationMs",
            )
        }
    }

    /**
     * Dropped once destruction has begun. Otherwise the callback runs after the next frame that is
     * rendered and ended, and that frame is forced by marking the composite dirty.
     */
    fun runAfterNextPresentedFrame(callback: () -> Unit) {
        if (destroyed || destroyRequested) return
        afterNextPresentedFrame += callback
        compositeDirty = true
        scheduleFrameIfNeeded()
    }

    /**
     * Starts the probe once. Assets are preloaded first, then counters are baselined and the first
     * step runs after the warmup delay, provided the host is still rendering.
     */
    private fun startDynamicProbeIfNeeded() {
        if (!runDynamicProbe || dynamicProbeStarted || destroyed || destroyRequested) return
        dynamicProbeStarted = true
        Log.i(
            "PocketLink3DPhase2",
            "dynamic probe configured; variant=$compositorProbeVariant; " +
                "warmupMs=$probeWarmupMs; beginFrameRetryDelayMs=$beginFrameRetryDelayMs; " +
                "slotBloomEnabled=$slotBloomEnabled",
        )
        preloadDynamicProbeAssets {
            if (!destroyed && rendering) {
                dynamicProbeSlotBaseline = slotRenderCount
                dynamicProbeCompositeBaseline = compositeRenderCount
                postDelayed(dynamicProbeRunnable, probeWarmupMs.coerceAtLeast(0L))
            }
        }
    }

    /**
     * Preload candidates come from the probe's game list around the selection, excluding games
     * already in slots and games already cached.
     */
    private fun preloadDynamicProbeAssets(onComplete: () -> Unit) {
        val selected = dynamicProbeSpecs.indexOfFirst { it.gameId == presentationFrame.selectedGameId }
        val candidates = CartridgeAssetPreloadPlanner.candidates(
            dynamicProbeSpecs,
            slots.map { it.renderSpec.gameId }.toSet(),
            selected.coerceAtLeast(0),
            1,
            2,
        )
        preloadAssets(
            candidates.filter { assetCacheKey(it) !in cachedAssets },
            onComplete,
        )
    }

    /**
     * Recomputes the desired preload window around the selection in the given direction. An
     * unchanged window returns early; a changed one cancels any delayed run and schedules loading
     * of the missing candidates 220 ms later.
     */
    private fun requestProductionAssetPreload(
        games: List<CartridgeRenderSpec>,
        selectedIndex: Int,
        motionDirection: Int,
    ) {
        if (runDynamicProbe || games.isEmpty() || destroyed || destroyRequested) return
        productionPreloadDirection = if (motionDirection < 0) -1 else 1
        val candidates =
            productionPreloadWindow.candidates(
                games,
                slots.mapTo(mutableSetOf()) { it.renderSpec.gameId },
                selectedIndex,
                productionPreloadDirection,
            )
        if (candidates == lastProductionPreloadCandidates) return
        val schedule = CartridgeAssetPreloadScheduler.schedule(
            desiredCandidates = candidates,
            previousDesiredCandidates = lastProductionPreloadCandidates,
            cachedCandidates = cachedAssets.values.map { it.renderSpec },
        )
        if (!schedule.changed) return
        // The desired window is recorded even when nothing needs loading, so repeated identical
        // requests return early.
        lastProductionPreloadCandidates = schedule.desiredCandidates
        mainHandler.removeCallbacks(productionPreloadRunnable)
        pendingProductionPreloadCandidates = emptyList()
        if (!schedule.candidatesToLoad.isEmpty()) {
            pendingProductionPreloadCandidates = schedule.candidatesToLoad
            mainHandler.postDelayed(productionPreloadRunnable, 220L)
        }
    }

    /**
     * Waits 50 ms at a time while production motion is active, then hands the pending candidates
     * to preloadAssets; the list is cleared first, so it runs once.
     */
    private fun runProductionAssetPreload() {
        if (destroyed || destroyRequested || !rendering) return
        if (productionMotionActive) {
            mainHandler.postDelayed(productionPreloadRunnable, 50L)
            return
        }
        val candidates = pendingProductionPreloadCandidates
        pendingProductionPreloadCandidates = emptyList()
        if (candidates.isNotEmpty()) {
            preloadAssets(candidates) {}
        }
    }

    /**
     * Replaces any running read session with a new gate generation. A single daemon worker reads
     * one request at a time, and the next read starts only after the previous result has been
     * accepted or discarded. onComplete runs at once for an empty list; otherwise it runs after
     * the last request completes, unless destruction has begun.
     */
    private fun preloadAssets(candidates: List<CartridgeRenderSpec>, onComplete: () -> Unit) {
        if (candidates.isEmpty()) {
            onComplete()
            return
        }
        stopAssetReadSession()
        val gate = CartridgeAssetPreloadGenerationGate()
        val requests = gate.begin(candidates)
        val executor =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "MelraVia-3D-AssetRead").apply { isDaemon = true }
            }
        val session =
            AssetReadSession(
                gate = gate,
                executor = executor,
                requests = ArrayDeque(requests),
                remaining = requests.size,
                onComplete = onComplete,
            )
        assetReadSession = session
        readNextAssetInput(session)
    }

    /**
     * Returns early for a stale session or when destruction is under way. The worker reads model
     * bytes through the shared cache and prepares the cover, then posts the result back to the
     * view's thread.
     */
    private fun readNextAssetInput(session: AssetReadSession) {
        if (session !== assetReadSession || destroyed || destroyRequested) return
        val request = session.requests.removeFirstOrNull() ?: return
        session.executor.execute {
            if (assetReadDelayMs > 0L) {
                try {
                    // An interrupt, as sent by shutdownNow in stopAssetReadSession, drops the
                    // request without posting anything.
                    Thread.sleep(assetReadDelayMs)
                } catch (e: InterruptedException) {
                    return@execute
                }
            }
            val readStartedAt = System.nanoTime()
            // A model read failure is carried in the Result; cover failures have already become
            // null inside readCoverBytes.
            val bytesResult = runCatching {
                modelBytes.read(request.renderSpec.modelAsset) { path -> readCartridgeAsset(path) }
            }
            val coverBytes = readCoverBytes(request.renderSpec)
            val readNanos = System.nanoTime() - readStartedAt
            post { acceptAssetBytes(session, request, bytesResult, coverBytes, readNanos) }
        }
    }

    /**
     * Results from a replaced session are ignored. Accepted bytes join the async load queue;
     * rejected or failed reads complete the request at once, so the next read can start.
     */
    private fun acceptAssetBytes(
        session: AssetReadSession,
        request: CartridgeAssetPreloadRequest,
        bytesResult: Result<ByteArray?>,
        coverBytes: PreparedCartridgeCover?,
        readNanos: Long,
    ) {
        if (session !== assetReadSession) return
        val spec = request.renderSpec
        val disposition =
            session.gate.disposition(
                request = request,
                currentGames = dynamicProbeSpecs.associateBy(CartridgeRenderSpec::gameId),
                activeGameIds = slots.mapTo(mutableSetOf()) { it.renderSpec.gameId },
                cachedGameIds = cachedAssets.values.mapTo(mutableSetOf()) { it.renderSpec.gameId },
            )
        val bytes = bytesResult.getOrNull()
        if (disposition == CartridgeAssetPreloadDisposition.ACCEPT && bytes != null) {
            pendingAssetBytes.add(
                PendingAssetBytes(
                    session = session,
                    request = request,
                    bytes = bytes,
                    coverBytes = coverBytes,
                    readNanos = readNanos,
                ),
            )
            startNextAsyncAssetLoad()
            return
        }
        Log.i(
            "PocketLink3DPhase2",
            "asset bytes discarded; gameId=${spec.gameId}; disposition=$disposition; " +
                "readFailed=${bytesResult.isFailure}",
        )
        completeAssetReadRequest(session)
    }

    /**
     * Only one async load runs at a time. Each queued item is checked against the gate again,
     * since the library may have changed while it waited. Once the queue drains with destruction
     * requested, destruction finishes here.
     */
    private fun startNextAsyncAssetLoad() {
        if (activeAsyncAssetLoad != null || destroyed) return
        val pending = pendingAssetBytes.removeFirstOrNull()
        if (pending == null) {
            if (destroyRequested) destroyRenderHostNow()
            return
        }
        val disposition = preloadDisposition(pending.session, pending.request)
        if (disposition != CartridgeAssetPreloadDisposition.ACCEPT) {
            Log.i(
                "PocketLink3DPhase2",
                "asset bytes discarded before submit; gameId=${pending.request.renderSpec.gameId}; " +
                    "disposition=$disposition",
            )
            completeAssetReadRequest(pending.session)
            startNextAsyncAssetLoad()
            return
        }
        val createStartedAt = System.nanoTime()
        val asset = createUnloadedAsset(pending.request.renderSpec, pending.bytes)
        val createNanos = System.nanoTime() - createStartedAt
        val beginStartedAt = System.nanoTime()
        val submitted = preloadResourceLoader.asyncBeginLoad(asset)
        val beginNanos = System.nanoTime() - beginStartedAt
        // A rejected async submit is undone completely and counts as a completed request.
        if (!submitted) {
            asset.releaseSourceData()
            lowAppearance?.release(asset)
            shellAppearance.release(asset)
            assetLoader.destroyAsset(asset)
            Log.w("PocketLink3DPhase2", "asset async submit rejected; gameId=${pending.request.renderSpec.gameId}")
            completeAssetReadRequest(pending.session)
            startNextAsyncAssetLoad()
            return
        }
        activeAsyncAssetLoad =
            ActiveAsyncAssetLoad(
                pending = pending,
                asset = asset,
                startedAtNanos = System.nanoTime(),
                createNanos = createNanos,
                beginNanos = beginNanos,
            )
        Log.i("PocketLink3DPhase2", "asset async submit started; gameId=${pending.request.renderSpec.gameId}")
        scheduleAsyncAssetUpdate(initial = true)
    }

    /**
     * Polls every 16 ms; the first poll waits asyncInitialUpdateDelayMs instead when that is
     * positive. Polling continues while rendering, or while a destruction request waits for the
     * load to finish.
     */
    private fun scheduleAsyncAssetUpdate(initial: Boolean = false) {
        if (
            asyncAssetUpdateScheduled ||
            activeAsyncAssetLoad == null ||
            destroyed ||
            (!rendering && !destroyRequested)
        ) {
            return
        }
        asyncAssetUpdateScheduled = true
        val delayMs =
            if (initial && asyncInitialUpdateDelayMs > 0L) {
                asyncInitialUpdateDelayMs
            } else {
                16L
            }
        mainHandler.postDelayed(asyncAssetUpdateRunnable, delayMs)
    }

    /**
     * Advances the active async load one step and, once progress reaches 1, either finishes and
     * caches the asset or destroys it. Then it moves on to the next queued bytes.
     */
    private fun updateAsyncAssetLoad() {
        asyncAssetUpdateScheduled = false
        val active = activeAsyncAssetLoad ?: return
        if (!rendering && !destroyRequested) return
        // Keep polling without advancing the load while production motion is active.
        if (!runDynamicProbe && rendering && productionMotionActive) {
            scheduleAsyncAssetUpdate()
            return
        }
        val updateStartedAt = System.nanoTime()
        preloadResourceLoader.asyncUpdateLoad()
        active.updateCpuNanos.add(System.nanoTime() - updateStartedAt)
        val progress = preloadResourceLoader.asyncGetLoadProgress()
        // Anything below full progress keeps polling.
        if (progress < 1f) {
            scheduleAsyncAssetUpdate()
            return
        }

        // Cleared before finishing, so startNextAsyncAssetLoad and destroyRenderHostNow below see
        // no active load.
        activeAsyncAssetLoad = null
        val pending = active.pending
        val spec = pending.request.renderSpec
        val disposition = preloadDisposition(pending.session, pending.request)
        // A pending destruction discards even accepted results. cacheAsset may evict older entries
        // to stay within the limit.
        if (disposition == CartridgeAssetPreloadDisposition.ACCEPT && !destroyRequested) {
            val finishStartedAt = System.nanoTime()
            finishAssetLoad(active.asset, spec, pending.coverBytes)
            cacheAsset(spec, active.asset)
            val finishNanos = System.nanoTime() - finishStartedAt
            Log.i(
                "PocketLink3DPhase2",
                "asset async preloaded; gameId=${spec.gameId}; " +
                    "readMs=${"%.2f".format(pending.readNanos / 1_000_000.0)}; " +
                    "createMs=${"%.2f".format(active.createNanos / 1_000_000.0)}; " +
                    "beginMs=${"%.2f".format(active.beginNanos / 1_000_000.0)}; " +
                    "updateMaxMs=${"%.2f".format((active.updateCpuNanos.maxOrNull() ?: 0L) / 1_000_000.0)}; " +
                    "finishMs=${"%.2f".format(finishNanos / 1_000_000.0)}; " +
                    "asyncWallMs=${"%.2f".format((System.nanoTime() - active.startedAtNanos) / 1_000_000.0)}",
            )
        } else {
            active.asset.releaseSourceData()
            lowAppearance?.release(active.asset)
            shellAppearance.release(active.asset)
            assetLoader.destroyAsset(active.asset)
            Log.i(
                "PocketLink3DPhase2",
                "asset async result discarded; gameId=${spec.gameId}; disposition=$disposition",
            )
        }
        preloadResourceLoader.evictResourceData()
        completeAssetReadRequest(pending.session)
        startNextAsyncAssetLoad()
    }

    /**
     * Asks the session's gate whether the request still belongs: it is checked against the current
     * game list, the games in slots and the games already cached.
     */
    private fun preloadDisposition(
        session: AssetReadSession,
        request: CartridgeAssetPreloadRequest,
    ): CartridgeAssetPreloadDisposition =
        session.gate.disposition(
            request = request,
            currentGames = dynamicProbeSpecs.associateBy(CartridgeRenderSpec::gameId),
            activeGameIds = slots.mapTo(mutableSetOf()) { it.renderSpec.gameId },
            cachedGameIds = cachedAssets.values.mapTo(mutableSetOf()) { it.renderSpec.gameId },
        )

    /**
     * Completions from a replaced session are ignored. The last completion shuts the worker down
     * and, unless destruction is pending, runs onComplete; earlier ones start the next read.
     */
    private fun completeAssetReadRequest(session: AssetReadSession) {
        if (session !== assetReadSession) return
        session.remaining -= 1
        if (session.remaining == 0) {
            session.executor.shutdown()
            assetReadSession = null
            if (!destroyRequested) session.onComplete()
        } else {
            readNextAssetInput(session)
        }
    }

    /**
     * Stops the gate, interrupts the worker, clears unread requests and drops queued bytes from
     * this session. An async load already in progress is left to finish and is judged by that
     * session's gate when it completes.
     */
    private fun stopAssetReadSession() {
        val session = assetReadSession ?: return
        session.gate.stop()
        session.executor.shutdownNow()
        session.requests.clear()
        assetReadSession = null
        pendingAssetBytes.removeAll { it.session === session }
        Log.i("PocketLink3DPhase2", "asset byte preload session stopped")
    }

    /**
     * LinkedHashMap keeps first-insertion order even when a key is stored again. With limit 5, a
     * sixth distinct key evicts the oldest entry. Replacing an entry that holds a different asset
     * destroys the old one.
     */
    private fun cacheAsset(spec: CartridgeRenderSpec, asset: FilamentAsset) {
        val key = assetCacheKey(spec)
        val previous = cachedAssets.put(key, CachedAsset(spec, asset))
        if (previous != null && previous.asset !== asset) destroyCachedAsset(previous)
        while (cachedAssets.size > foregroundPreloadLimit) {
            val oldestKey = cachedAssets.keys.first()
            cachedAssets.remove(oldestKey)?.let(::destroyCachedAsset)
        }
    }

    /**
     * Keeps at most two cached assets, chosen by the retention planner in favour of the last
     * desired preload window, and destroys the rest. It does nothing while probing or when two or
     * fewer are cached.
     */
    private fun trimCachedAssetsForBackground() {
        if (runDynamicProbe || cachedAssets.size <= 2) return
        val retained = CartridgeAssetCacheRetentionPlanner.retained(
            cachedCandidates = cachedAssets.values.map(CachedAsset::renderSpec),
            preferredCandidates = lastProductionPreloadCandidates,
            limit = 2,
        )
        val retainedKeys = retained.mapTo(mutableSetOf(), ::assetCacheKey)
        val releasedKeys = cachedAssets.keys.filterNot(retainedKeys::contains)
        releasedKeys.forEach { key -> cachedAssets.remove(key)?.let(::destroyCachedAsset) }
        Log.i(
            PROTOTYPE_TAG,
            "asset cache trimmed for background; retained=${cachedAssets.size}; released=${releasedKeys.size}",
        )
    }

    /**
     * Removing the entry hands ownership of the asset to the caller.
     */
    private fun takeCachedAsset(spec: CartridgeRenderSpec): CachedAsset? {
        return cachedAssets.remove(assetCacheKey(spec))
    }

    // NUL-separated so that no field value can run into the next one.
    private fun assetCacheKey(spec: CartridgeRenderSpec): String {
        // Two specs share an entry only when game id, model path, cover file path and cover
        // revision all match; shell colour and material are not part of the key.
        return listOf(spec.gameId, spec.modelAsset, spec.coverFilePath.orEmpty(), spec.coverRevision)
            .joinToString("\u0000")
    }

    /**
     * Frees an asset together with its cover texture and appearance state. It must not be in any
     * slot scene.
     */
    private fun destroyCachedAsset(cached: CachedAsset) {
        defaultCoverBindings.remove(cached.asset)
        coverTextures.remove(cached.asset)?.let(engine::destroyTexture)
        lowAppearance?.release(cached.asset)
        shellAppearance.release(cached.asset)
        assetLoader.destroyAsset(cached.asset)
    }

    // Advances the stress probe by one stage; each stage logs the render deltas of the previous one.
    private fun runDynamicProbeStep() {
        // Each stage submits a frame and waits for its presentation before the next stage runs and
        // logs the render counts it caused.
        if (destroyed || !rendering) return
        when (dynamicProbePhase) {
            0 -> when {
                // Steps 0–24 sweep progress up and back: phase rises 0→12 and falls back to 0, and
                // progress = phase / 12 × 0.45. Step 6 gives 0.225 with motion 0.8; step 18 gives
                // phase 6, so 0.225 again with motion −0.8.
                dynamicProbeStep <= 24 -> {
                    val phase = if (dynamicProbeStep <= 12) dynamicProbeStep else 24 - dynamicProbeStep
                    val progress = phase / 12f * 0.45f
                    submitPresentationFrame(
                        CartridgePresentationCalculator.frame(
                            games = dynamicProbeSpecs,
                            selectedIndex = 1,
                            progress = progress,
                            motion = if (dynamicProbeStep <= 12) 0.8f else -0.8f,
                            idleFloat = 0f,
                            overlayVisible = false,
                        ),
                    )
                    dynamicProbeStep += 1
                    dynamicProbeAwaitingFrame = true
                }
                else -> {
                    logDynamicProbeDelta("transform")
                    logDynamicProbeFrameTiming()
                    // After the sweep, game 1 is turned gold and frosted to measure an
                    // appearance-only change.
                    val cartridges = dynamicProbeSpecs.toMutableList()
                    cartridges[1] = cartridges[1].copy(
                        shellColor = Color.rgb(220, 183, 48),
                        shellMaterial = CartridgeShellMaterial.FROSTED_TRANSLUCENT,
                    )
                    dynamicProbeSpecs = cartridges
                    resetDynamicProbeBaseline()
                    submitPresentationFrame(
                        CartridgePresentationCalculator.frame(dynamicProbeSpecs, 1, 0f, 0f, 0f, false),
                    )
                    dynamicProbePhase = 1
                    dynamicProbeAwaitingFrame = true
                }
            }
            1 -> {
                logDynamicProbeDelta("appearance")
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 2)
                dynamicProbePhase = 2
                dynamicProbeAwaitingFrame = true
            }
            2 -> {
                logDynamicProbeDelta("selection-forward")
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 1)
                dynamicProbePhase = 3
                dynamicProbeAwaitingFrame = true
            }
            3 -> {
                logDynamicProbeDelta("selection-reverse")
                val cartridges = dynamicProbeSpecs.toMutableList()
                cartridges[1] = cartridges[1].copy(
                    shellColor = Color.rgb(190, 62, 52),
                    shellMaterial = CartridgeShellMaterial.CLEAR_GLOSS,
                )
                dynamicProbeSpecs = cartridges
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 1)
                dynamicProbePhase = 4
                dynamicProbeAwaitingFrame = true
            }
            4 -> {
                logDynamicProbeDelta("appearance-second-change")
                // Removing and later re-adding the first prototype exercises slot rebinding and
                // the asset cache.
                dynamicProbeSpecs = dynamicProbeSpecs.filterNot { cartridge ->
                    cartridge.gameId == PROTOTYPE_SPECS.first().gameId
                }
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 0)
                dynamicProbePhase = 5
                dynamicProbeAwaitingFrame = true
            }
            5 -> {
                logDynamicProbeDelta("delete-game")
                dynamicProbeSpecs += PROTOTYPE_SPECS.first()
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 0)
                dynamicProbePhase = 6
                dynamicProbeAwaitingFrame = true
            }
            6 -> {
                logDynamicProbeDelta("add-game")
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 1)
                dynamicProbePhase = 7
                dynamicProbeAwaitingFrame = true
            }
            7 -> {
                logDynamicProbeDelta("continuous-forward")
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 0)
                dynamicProbePhase = 8
                dynamicProbeAwaitingFrame = true
            }
            8 -> {
                logDynamicProbeDelta("continuous-reverse")
                val cartridges = PROTOTYPE_SPECS.toMutableList()
                cartridges[1] = cartridges[1].copy(
                    shellColor = Color.rgb(220, 183, 48),
                    shellMaterial = CartridgeShellMaterial.FROSTED_TRANSLUCENT,
                )
                dynamicProbeSpecs = cartridges
                resetDynamicProbeBaseline()
                submitDynamicProbeFrame(selectedIndex = 2)
                dynamicProbePhase = 9
                dynamicProbeAwaitingFrame = true
            }
            else -> {
                logDynamicProbeDelta("restored-gold-state")
                // The final checks require that the probe left exactly three distinct physical
                // slots and kept the cache within its limit.
                check(slots.size == 3) {
                    "Stress probe changed the physical slot count"
                }
                check(slots.map(OffscreenSlot::renderSlotId).distinct().size == 3) {
                    "Stress probe duplicated a physical render slot"
                }
                check(cachedAssets.size <= foregroundPreloadLimit) {
                    "Stress probe exceeded the bounded Asset cache"
                }
                Log.i(PROTOTYPE_TAG, "dynamic probe complete")
                onDynamicProbeComplete?.invoke(snapshotHostState())
            }
        }
    }

    /**
     * A still frame: zero progress, motion and float, with the overlay hidden.
     */
    private fun submitDynamicProbeFrame(selectedIndex: Int) {
        submitPresentationFrame(
            CartridgePresentationCalculator.frame(
                games = dynamicProbeSpecs,
                selectedIndex = selectedIndex,
                progress = 0f,
                motion = 0f,
                idleFloat = 0f,
                overlayVisible = false,
            ),
        )
    }

    private fun resetDynamicProbeBaseline() {
        dynamicProbeSlotBaseline = slotRenderCount
        dynamicProbeCompositeBaseline = compositeRenderCount
    }

    private fun logDynamicProbeDelta(stage: String) {
        Log.i(
            PROTOTYPE_TAG,
            "dynamic probe $stage" +
                "; slotRenders=${slotRenderCount - dynamicProbeSlotBaseline}" +
                "; compositeRenders=${compositeRenderCount - dynamicProbeCompositeBaseline}",
        )
    }

    /**
     * Logs the frame-interval and CPU-time percentiles gathered during the transform sweep;
     * intervals come from consecutive Choreographer timestamps.
     */
    private fun logDynamicProbeFrameTiming() {
        val transformIntervalsMs = dynamicProbeTransformFrameTimes
            .zipWithNext { left, right -> (right - left) / 1_000_000.0 }
        val attemptIntervalsMs = dynamicProbeAttemptFrameTimes
            .zipWithNext { left, right -> (right - left) / 1_000_000.0 }
        val compositeCpuMs = dynamicProbeCompositeCpuNanos.map { nanos -> nanos / 1_000_000.0 }
        val slotPassCpuMs = dynamicProbeSlotPassCpuNanos.map { nanos -> nanos / 1_000_000.0 }
        val slotCpuMs = dynamicProbeSlotCpuNanos.map { nanos -> nanos / 1_000_000.0 }
        val beginFrameMs = dynamicProbeBeginFrameCpuNanos.map { nanos -> nanos / 1_000_000.0 }
        val rejectedBeginFrameMs = dynamicProbeRejectedBeginFrameCpuNanos.map { nanos -> nanos / 1_000_000.0 }
        val compositeRenderMs = dynamicProbeCompositeRenderCpuNanos.map { nanos -> nanos / 1_000_000.0 }
        val endFrameMs = dynamicProbeEndFrameCpuNanos.map { nanos -> nanos / 1_000_000.0 }
        val slotCounts = dynamicProbeSlotCounts.groupingBy { it }.eachCount()
        Log.i(
            PROTOTYPE_TAG,
            "dynamic probe timing" +
                "; frameIntervalP50Ms=${"%.2f".format(percentile(transformIntervalsMs, 50))}" +
                "; frameIntervalP95Ms=${"%.2f".format(percentile(transformIntervalsMs, 95))}" +
                "; attemptIntervalP50Ms=${"%.2f".format(percentile(attemptIntervalsMs, 50))}" +
                "; attemptIntervalP95Ms=${"%.2f".format(percentile(attemptIntervalsMs, 95))}" +
                "; beginFrameAttempts=$dynamicProbeBeginFrameAttempts" +
                "; beginFrameRejected=$dynamicProbeBeginFrameRejected" +
                "; compositeCpuP50Ms=${"%.2f".format(percentile(compositeCpuMs, 50))}" +
                "; compositeCpuP95Ms=${"%.2f".format(percentile(compositeCpuMs, 95))}" +
                "; slotPassCpuP50Ms=${"%.2f".format(percentile(slotPassCpuMs, 50))}" +
                "; slotPassCpuP95Ms=${"%.2f".format(percentile(slotPassCpuMs, 95))}" +
                "; slotCpuP95Ms=${"%.2f".format(percentile(slotCpuMs, 95))}" +
                "; slotCounts=$slotCounts" +
                "; beginFrameCpuP95Ms=${"%.2f".format(percentile(beginFrameMs, 95))}" +
                "; rejectedBeginFrameCpuP95Ms=${"%.2f".format(percentile(rejectedBeginFrameMs, 95))}" +
                "; compositeRenderCpuP95Ms=${"%.2f".format(percentile(compositeRenderMs, 95))}" +
                "; endFrameCpuP95Ms=${"%.2f".format(percentile(endFrameMs, 95))}",
        )
    }

    // Nearest-rank percentile; an empty sample gives 0.
    private fun percentile(values: List<Double>, p: Int): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        // Nearest-rank: with 4 samples, p95 gives ceil(3.8) = 4, so index 3 (the largest value),
        // and p50 gives ceil(2) = 2, so index 1.
        return sorted[(ceil(p / 100.0 * sorted.size).toInt() - 1).coerceIn(0, sorted.lastIndex)]
    }

    /**
     * Slot targets are cleared to fully transparent, so areas without a model carry alpha 0 into
     * the composite.
     */
    private fun transparentClearOptions(): Renderer.ClearOptions =
        renderer.clearOptions.apply {
            clear = true
            clearColor = floatArrayOf(0f, 0f, 0f, 0f)
        }

    /**
     * The composite clears to transparent for a transparent surface, otherwise to an opaque light
     * grey (0.839, 0.855, 0.863).
     */
    private fun backgroundClearOptions(): Renderer.ClearOptions =
        renderer.clearOptions.apply {
            clear = true
            clearColor = if (transparentCompositeBackground) {
                floatArrayOf(0f, 0f, 0f, 0f)
            } else {
                floatArrayOf(0.839f, 0.855f, 0.863f, 1f)
            }
        }

    /**
     * Starts the sweep timer and async polling, forces a redraw and, outside the probe, requests
     * preloads around the current selection. It is ignored if already rendering or once
     * destruction has begun.
     */
    fun startRendering() {
        if (rendering || destroyed || destroyRequested) return
        rendering = true
        scheduleAsyncAssetUpdate()
        foilSweepEpoch = SystemClock.uptimeMillis()
        mainHandler.post(foilSweepTick)
        compositeDirty = true
        scheduleFrameIfNeeded()
        if (!runDynamicProbe) {
            val selectedIndex = dynamicProbeSpecs.indexOfFirst {
                it.gameId == presentationFrame.selectedGameId
            }.coerceAtLeast(0)
            requestProductionAssetPreload(
                dynamicProbeSpecs,
                selectedIndex,
                productionPreloadDirection
            )
        }
    }

    /**
     * Stops all timers and frame callbacks, switches off sweep lights and foil on every slot, and
     * trims the cache for the background. Any read session is stopped, while an active async load
     * stays paused until rendering resumes.
     */
    fun stopRendering() {
        if (!rendering) return
        rendering = false
        mainHandler.removeCallbacks(asyncAssetUpdateRunnable)
        asyncAssetUpdateScheduled = false
        mainHandler.removeCallbacks(foilSweepTick)
        for (slot in slots) {
            val selectionReset = updatePlasticSweep(slot, -1f)
            val foilReset = lowAppearance?.setFoilSweep(slot.asset, -1f)
                ?: shellAppearance.setFoilSweep(slot.asset, -1f)
            if (selectionReset || foilReset) {
                dirtyRenderSlotIds.add(slot.renderSlotId)
                compositeDirty = true
            }
        }
        mainHandler.removeCallbacks(productionPreloadRunnable)
        pendingProductionPreloadCandidates = emptyList()
        trimCachedAssetsForBackground()
        // Cleared only after trimming, because trimming prefers these candidates.
        lastProductionPreloadCandidates = emptyList()
        productionPreloadWindow.reset()
        productionMotionActive = false
        stopAssetReadSession()
        choreographer.removeFrameCallback(frameCallback)
        frameCallbackPosted = false
    }

    // A pending submission wins over the presented frame; its selected index wraps around the game list.
    fun snapshotHostState(): OffscreenCartridgeHostState =
        OffscreenCartridgeHostState(dynamicProbeSpecs.toList(), librarySubmission.pending.let { submission ->
            submission?.let { it.games[it.selectedIndex.mod(it.games.size)].gameId }
                ?: presentationFrame.selectedGameId
        }
        )

    /**
     * If the host is already destroyed, the callback runs at once; otherwise it replaces any
     * earlier callback and fires once at the end of destruction.
     */
    fun setOnHostDestroyed(callback: () -> Unit) {
        if (destroyed) {
            callback()
            return
        }
        hostDestroyedCallback = callback
    }

    private fun scheduleFrameIfNeeded(delayMillis: Long = 0L) {
        // && binds tighter than ||, so the last four conditions form one group: no dirty slot, no
        // dirty composite, no active sweep and no pending submission.
        if (!rendering || destroyed || destroyRequested || flushingLibrarySubmission ||
            frameCallbackPosted ||
            dirtyRenderSlotIds.isEmpty() &&
            !compositeDirty && !sweepFrameActive &&
            librarySubmission.pending == null
        ) return
        frameCallbackPosted = true
        if (delayMillis > 0L) {
            // A positive delay comes from the retry policy after beginFrame; otherwise the
            // callback runs at the next vsync.
            choreographer.postFrameCallbackDelayed(
                frameCallback,
                delayMillis
            )
        } else {
            choreographer.postFrameCallback(frameCallback)
        }
    }

    /**
     * The compositor samples each slot's colour texture directly.
     */
    private fun compositeTexture(source: Texture): Texture = source

    /**
     * Stops rendering and reading first. If an async load is still in flight, destruction is
     * deferred and polling continues, so the load's completion path can finish the teardown.
     */
    fun destroyRenderHost() {
        if (destroyed || destroyRequested) return
        destroyRequested = true
        stopRendering()
        stopAssetReadSession()
        removeCallbacks(dynamicProbeRunnable)
        if (activeAsyncAssetLoad != null) {
            Log.i("PocketLink3DPhase2", "offscreen engine destroy deferred for async asset completion")
            scheduleAsyncAssetUpdate()
            return
        }
        destroyRenderHostNow()
    }

    /**
     * Releases dependents before what they depend on: the surface and swap chain first, then a
     * flush, then composite cards, slots, cached assets, loaders, compositor resources, lighting,
     * and finally the engine itself. Each phase is timed for the log.
     */
    private fun destroyRenderHostNow() {
        if (destroyed || activeAsyncAssetLoad != null) return
        val destroyStarted = System.nanoTime()
        mainHandler.removeCallbacks(asyncAssetUpdateRunnable)
        asyncAssetUpdateScheduled = false
        uiHelper.detach()
        swapChain?.let { engine.destroySwapChain(it) }
        swapChain = null
        val detachFinished = System.nanoTime()
        // Pending GPU work must drain before the resources it references are destroyed.
        engine.flushAndWait()
        val flushFinished = System.nanoTime()
        insertionDock?.release()
        insertionDock = null
        // Each card entity leaves the scene before its components and material instance are
        // destroyed.
        for (card in compositeCards) {
            compositeScene.removeEntity(card.entity)
            engine.destroyEntity(card.entity)
            engine.destroyMaterialInstance(card.materialInstance)
            EntityManager.get().destroy(card.entity)
        }
        compositeCards.clear()
        val compositeCardsFinished = System.nanoTime()
        // Each slot releases its asset and cover, then its lights, then the render target before
        // the textures it attaches, then the view, scene and camera.
        for (slot in slots) {
            defaultCoverBindings.remove(slot.asset)
            coverTextures.remove(slot.asset)?.let { engine.destroyTexture(it) }
            lowAppearance?.release(slot.asset)
            shellAppearance.release(slot.asset)
            assetLoader.destroyAsset(slot.asset)
            for (entity in slot.lightEntities) {
                slot.scene.removeEntity(entity)
                engine.destroyEntity(entity)
                EntityManager.get().destroy(entity)
            }
            slot.plasticSweepLight?.let { entity ->
                slot.scene.removeEntity(entity)
                engine.destroyEntity(entity)
                EntityManager.get().destroy(entity)
            }
            slot.scene.indirectLight = null
            engine.destroyRenderTarget(slot.renderTarget)
            engine.destroyTexture(slot.colorTexture)
            engine.destroyTexture(slot.depthTexture)
            engine.destroyView(slot.view)
            engine.destroyScene(slot.scene)
            engine.destroyCameraComponent(slot.cameraEntity)
            EntityManager.get().destroy(slot.cameraEntity)
        }
        slots.clear()
        val slotsFinished = System.nanoTime()
        // Cached assets are not in any scene, so they can be destroyed directly.
        for (cached in cachedAssets.values) destroyCachedAsset(cached)
        cachedAssets.clear()
        modelBytes.close()
        val cachesFinished = System.nanoTime()
        lowAppearance?.destroy()
        shellAppearance.destroy()
        assetLoader.destroy()
        materialProvider.destroyMaterials()
        materialProvider.destroy()
        resourceLoader.destroy()
        preloadResourceLoader.destroy()
        engine.destroyIndexBuffer(compositorIndexBuffer)
        engine.destroyVertexBuffer(compositorVertexBuffer)
        engine.destroyMaterial(compositorMaterial)
        outputProbeTexture?.let { engine.destroyTexture(it) }
        outputProbeTexture = null
        indirectLight?.let { engine.destroyIndirectLight(it) }
        indirectLightCubemap?.let { engine.destroyTexture(it) }
        engine.destroyColorGrading(colorGrading)
        engine.destroyRenderer(renderer)
        engine.destroyView(compositeView)
        engine.destroyScene(compositeScene)
        engine.destroyCameraComponent(compositeCameraEntity)
        EntityManager.get().destroy(compositeCameraEntity)
        engine.destroy()
        val destroyFinished = System.nanoTime()
        // destroyed is set only after everything has been released, so checks during teardown
        // still see a live host.
        destroyed = true
        fun elapsedMs(start: Long, end: Long) = "%.2f".format((end - start) / 1_000_000.0)
        Log.i(
            "PocketLink3DPhase2",
            "offscreen engine destroyed; " +
                "totalMs=${elapsedMs(destroyStarted, destroyFinished)}; " +
                "detachMs=${elapsedMs(destroyStarted, detachFinished)}; " +
                "flushMs=${elapsedMs(detachFinished, flushFinished)}; " +
                "compositeMs=${elapsedMs(flushFinished, compositeCardsFinished)}; " +
                "slotsMs=${elapsedMs(compositeCardsFinished, slotsFinished)}; " +
                "cacheMs=${elapsedMs(slotsFinished, cachesFinished)}; " +
                "finalMs=${elapsedMs(cachesFinished, destroyFinished)}"
        )
        // The callback is cleared before it is invoked, so it runs at most once.
        hostDestroyedCallback?.let {
            hostDestroyedCallback = null
            it()
        }
    }

    /**
     * Timing data for one in-flight async load. updateCpuNanos gains one sample per poll.
     */
    private data class ActiveAsyncAssetLoad(
        val pending: PendingAssetBytes,
        val asset: FilamentAsset,
        val startedAtNanos: Long,
        val createNanos: Long,
        val beginNanos: Long,
        val updateCpuNanos: MutableList<Long> = ArrayList()
    )

    /**
     * During a handoff the engine survives detaching; otherwise detaching from the window starts
     * destruction.
     */
    override fun onDetachedFromWindow() {
        if (retainForHandoff) stopRendering() else destroyRenderHost()
        super.onDetachedFromWindow()
    }

    /**
     * One generation of background reads. remaining counts the requests not yet accepted or
     * discarded; it reaches 0 when the session ends.
     */
    private class AssetReadSession(
        val gate: CartridgeAssetPreloadGenerationGate,
        val executor: ExecutorService,
        val requests: ArrayDeque<CartridgeAssetPreloadRequest>,
        var remaining: Int,
        val onComplete: () -> Unit
    )

    /**
     * A detached asset together with the spec it was finished with.
     */
    private data class CachedAsset(
        val renderSpec: CartridgeRenderSpec,
        val asset: FilamentAsset
    )

    /**
     * transform is a reused scratch matrix. submissions remembers the last values written to the
     * material and transform, so unchanged ones are skipped.
     */
    private data class CompositeCard(
        val presentationSlot: CartridgePresentationSlot,
        val entity: Int,
        val materialInstance: MaterialInstance,
        val transform: FloatArray = FloatArray(16),
        val submissions: CartridgeCompositeSubmissionState<Texture> = CartridgeCompositeSubmissionState()
    )

    /**
     * key identifies the last uploaded default cover image for this asset.
     */
    private data class DefaultCoverBinding(
        val gameId: String,
        val decodeFailed: Boolean,
        var key: String = ""
    )

    /**
     * Compared by value in applySlotPose to skip unchanged poses.
     */
    private data class OffscreenModelPose(
        val yaw: Float,
        val pitch: Float,
        val roll: Float,
        val screenRoll: Float
    )

    /** One offscreen Filament render slot. */
    private data class OffscreenSlot(
        val renderSlotId: Int,
        var asset: FilamentAsset,
        var renderSpec: CartridgeRenderSpec,
        val scene: Scene,
        val view: View,
        val cameraEntity: Int,
        val colorTexture: Texture,
        val depthTexture: Texture,
        val renderTarget: RenderTarget,
        val lightEntities: List<Int>,
        var lastPose: OffscreenModelPose? = null,
        var plasticSweepLight: Int? = null,
        var plasticSweepActive: Boolean = false,
    )

    /** Asset bytes read for a preload request. */
    private data class PendingAssetBytes(
        val session: AssetReadSession,
        val request: CartridgeAssetPreloadRequest,
        val bytes: ByteArray,
        val coverBytes: PreparedCartridgeCover?,
        val readNanos: Long,
    )
}
