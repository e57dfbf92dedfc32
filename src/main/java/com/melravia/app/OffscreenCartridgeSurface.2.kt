package com.melravia.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.SurfaceView
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.Material
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.ToneMapper
import com.google.android.filament.VertexBuffer
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.KTX1Loader
import java.nio.ByteBuffer
import java.util.IdentityHashMap

internal class OffscreenCartridgeSurface(
    context: Context,
    private val runDynamicProbe: Boolean,
    private val cartridgeQuality: CartridgeRenderQuality,
    private val probeWarmupMs: Long,
    private val compositorProbeVariant: CompositorProbeVariant,
    private val slotBloomEnabled: Boolean,
    private val compositeVerticalCropFraction: Float,
    private val transparentCompositeBackground: Boolean,
    private val beginFrameRetryDelayMs: Long,
    private val assetReadDelayMs: Long,
    private val asyncInitialUpdateDelayMs: Long = 0L,
    private val coverLanguage: UiLanguage,
    private val mimiGesture: MimiGesture,
    initialState: OffscreenCartridgeHostState? = null,
    initialAssets: CartridgeInitialAssets? = null,
    private val onDynamicProbeComplete: ((OffscreenCartridgeHostState) -> Unit)? = null,
    onHostDestroyed: (() -> Unit)? = null,
    private val onFirstFramePresented: ((OffscreenCartridgeHostState) -> Unit)? = null,
) : SurfaceView(context) {
    private class OffscreenSlot(
        val renderSlotId: Int,
        val resources: CartridgeRuntimeResources,
        val camera: Camera,
        val payload: CartridgePayload,
        val asset: FilamentAsset,
        val bounds: CartridgeBounds,
    )

    companion object {
        private val PROTOTYPE_SPECS: List<CartridgeRenderSpec> = emptyList()
    }

    private val choreographer = Choreographer.getInstance()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val engine = Engine.create()
    private val renderer = engine.createRenderer()
    private val compositeScene = engine.createScene()
    private val compositeView = engine.createView()
    private val compositeCameraEntity = EntityManager.get().create()
    private val compositeCamera = engine.createCamera(compositeCameraEntity)
    private val materialProvider = UbershaderProvider(engine)
    private val assetLoader = AssetLoader(engine, materialProvider, EntityManager.get())
    private val resourceLoader = ResourceLoader(engine, true)
    private val preloadResourceLoader = ResourceLoader(engine, true)
    private val slots = ArrayList<OffscreenSlot>()
    private val cachedAssets = LinkedHashMap<String, CachedAsset>()
    /**
     * 8 * 1024 * 1024 is 8,388,608 bytes of cached model data.
     */
    private val modelBytes = CartridgeResourceByteCache(byteBudget = 8 * 1024 * 1024)
    /**
     * Keyed by asset instance identity, so two assets that compare equal still get separate
     * textures and bindings.
     */
    private val coverTextures = IdentityHashMap<FilamentAsset, Texture>()
    private val defaultCoverBindings = IdentityHashMap<FilamentAsset, DefaultCoverBinding>()
    private val coverFlowStore = CoverFlowStore(context)
    private val lowAppearance = if (cartridgeQuality.lightweightMaterials) {
        LowQualityCartridgeAppearance(engine, context.assets)
    } else {
        null
    }
    private val shellAppearance = CartridgeShellAppearance(
        engine = engine,
        updateGloss = false,
        enableSecondaryBuffer = false,
        onTimeDrivenFrequencyChanged = { asset ->
            val occurrence = slots.firstOrNull { it.asset === asset }
            if (occurrence != null) {
                // A change in a shell's time-driven frequency re-renders only the slot holding
                // that asset; assets not placed in a slot are ignored.
                dirtyRenderSlotIds += occurrence.renderSlotId
                compositeDirty = true
                scheduleFrameIfNeeded()
            }
        },
    )
    private var paintFlowEpoch = SystemClock.uptimeMillis()
    private var paintFlowActive = false
    private val compositeCards = ArrayList<CompositeCard>()
    private var compositorMaterial: Material
    private var compositorVertexBuffer: VertexBuffer
    private var compositorIndexBuffer: IndexBuffer
    private var colorGrading: ColorGrading
    private var indirectLightCubemap: Texture? = null
    private var indirectLight: IndirectLight? = null
    private val baseAssetTransforms = LinkedHashMap<Int, FloatArray>()
    private val poseYawMatrix = FloatArray(16)
    private val posePitchMatrix = FloatArray(16)
    private val poseRollMatrix = FloatArray(16)
    private val poseYawPitchMatrix = FloatArray(16)
    private val poseDynamicRotation = FloatArray(16)
    private val poseLocalTransform = FloatArray(16)
    private val poseScreenRollMatrix = FloatArray(16)
    private val poseFinalTransform = FloatArray(16)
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
    private val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    /**
     * An empty spec list from the saved state falls back to PROTOTYPE_SPECS, same as no state at
     * all.
     */
    private val initialSpecs = (initialState?.specs ?: PROTOTYPE_SPECS)
        .takeIf { it.isNotEmpty() }
        ?: PROTOTYPE_SPECS
    /**
     * A missing or unknown selected id gives -1 from indexOfFirst, which takeIf drops; the
     * fallback is index 1, or the last index when there are fewer than two specs.
     */
    private val initialSelectedIndex = initialState?.selectedGameId
        ?.let { selectedId -> initialSpecs.indexOfFirst { it.gameId == selectedId } }
        ?.takeIf { it in initialSpecs.indices }
        ?: 1.coerceAtMost(initialSpecs.lastIndex)
    private var swapChain: SwapChain? = null
    private var rendering = false
    private var destroyRequested = false
    private var destroyed = false
    private var presentationFrame = CartridgePresentationCalculator.frame(
        specs = initialSpecs,
        selectedIndex = initialSelectedIndex,
        shiftPulse = 0f,
        shiftDirection = 0f,
        deleteOutProgress = 0f,
        deleteSettling = false,
    )
    private val dirtyRenderSlotIds = mutableSetOf<Int>()
    private val presentationAssignments = mutableMapOf<CartridgePresentationSlot, Int>()
    private var compositeDirty = true
    private var firstFramePresented = false
    private val librarySubmission = CartridgeLatestSubmission<CartridgeLibrarySubmission>()
    private val afterNextPresentedFrame = mutableListOf<() -> Unit>()
    private val requiredFrameAdmission = CartridgeRequiredFrameAdmission()
    private var frameCallbackPosted = false
    private var frameResultLogged = false
    private var slotRenderCount = 0
    private var compositeRenderCount = 0
    private var dynamicProbeStarted = false
    private var dynamicProbeStep = 0
    private var dynamicProbePhase = 0
    private var dynamicProbeAwaitingFrame = false
    private var dynamicProbeSpecs = initialSpecs
    private val dynamicProbeTransformFrameTimes = mutableListOf<Long>()
    private val dynamicProbeAttemptFrameTimes = mutableListOf<Long>()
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
    private val pendingAssetBytes = ArrayDeque<PendingAssetBytes>()
    private var pendingProductionPreloadCandidates = emptyList<CartridgeRenderSpec>()
    private var lastProductionPreloadCandidates = emptyList<CartridgeRenderSpec>()
    private val productionPreloadWindow = CartridgeAssetPreloadWindow(maxDistance = 5)
    private var productionPreloadDirection = 1
    /**
     * A probe run keeps foreground preloading to 2 assets so the measured frames carry less
     * loading work.
     */
    private val foregroundPreloadLimit = if (runDynamicProbe) 2 else 5

    private val dynamicProbeRunnable = Runnable { runDynamicProbeStep() }
    private val asyncAssetUpdateRunnable = Runnable { updateAsyncAssetLoad() }
    private val productionPreloadRunnable = Runnable { runProductionAssetPreload() }
    private var hostDestroyedCallback: (() -> Unit)? = onHostDestroyed

    init {
        // The range check alone would allow 0, so the extra test makes the lower bound exclusive;
        // NaN fails both comparisons and is rejected too.
        require(compositeVerticalCropFraction in 0f..1f && compositeVerticalCropFraction > 0f) {
            "Composite crop fraction must be within (0, 1]"
        }
    }

    internal var foilSweepPaused = false
    /**
     * The tick stops itself once rendering ends or destruction begins, and otherwise repeats every
     * 48 ms while paint flow is active, 100 ms when it is not.
     */
    private var foilSweepTick = object : Runnable {
        override fun run() {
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
            mainHandler.postDelayed(this, if (paintFlowActive) 48L else 100L)
        }
    }
    private var frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Cleared first so that any scheduleFrameIfNeeded call below, including the early
            // returns, can post a fresh callback.
            frameCallbackPosted = false
            if (!rendering || destroyed || destroyRequested) return
            // While the surface is not ready or has no swap chain, the frame is rescheduled rather
            // than dropped, so pending dirty state survives until rendering is possible.
            if (!uiHelper.isReadyToRender()) {
                scheduleFrameIfNeeded()
                return
            }
            val chain = swapChain
            if (chain == null) {
                scheduleFrameIfNeeded()
                return
            }
            // Probe timings are collected only in phase 0 after the first step.
            val probing = dynamicProbeStarted &&
                dynamicProbePhase == 0 &&
                dynamicProbeStep > 0
            // The latest library submission is applied before the dirty check so its changes are
            // drawn in this same frame.
            flushLibrarySubmission()
            updateTimedSweep(SystemClock.uptimeMillis())

            // With nothing dirty no frame is begun and no further callback is posted from here.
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
                // Whether anything is drawn depends on both the beginFrame result and whether
                // callbacks are waiting for a presented frame, so a rejected beginFrame does not
                // by itself skip the frame.
                if (requiredFrameAdmission.admit(
                        began = began,
                        hasRequiredWaiters = afterNextPresentedFrame.isNotEmpty(),
                    )
                ) {
                    frameStarted = true
                    try {
                        val slotPassStart = if (probing) {
                            System.nanoTime()
                        } else {
                            0L
                        }
                        // Slot targets are rendered inside the same begun frame and before the
                        // composite view, so the composite samples this frame's slot output.
                        slotsIdle = renderDirtySlots(probing)
                        slotCpuNanos = if (probing) {
                            System.nanoTime() - slotPassStart
                        } else {
                            0L
                        }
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
                    compositeRenderCount += 1
                    // The composite is marked clean only after an admitted frame; a rejected frame
                    // keeps every dirty flag so the retry below draws it.
                    compositeDirty = false
                    if (!firstFramePresented) {
                        firstFramePresented = true
                        onFirstFramePresented?.invoke(snapshotHostState())
                    }
                    if (afterNextPresentedFrame.isNotEmpty()) {
                        // Callbacks are copied and the list cleared before running them, so a
                        // callback that queues another one has it wait for the next presented
                        // frame instead of running now.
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
                    startDynamicProbeIfNeeded()
                    if (dynamicProbeAwaitingFrame) {
                        dynamicProbeAwaitingFrame = false
                        runDynamicProbeStep()
                    }
                } else if (probing) {
                    dynamicProbeBeginFrameRejected += 1
                }
                // The retry delay depends on whether beginFrame accepted the frame, with
                // beginFrameRetryDelayMs as the minimum.
                scheduleFrameIfNeeded(
                    CartridgeBeginFrameRetryPolicy.delayMillis(
                        beginAccepted = began,
                        minimumRetryMs = beginFrameRetryDelayMs,
                    ),
                )
            }
        }
    }
    init {
        if (cartridgeQuality.lightweightMaterials) {
            RuntimeMaterialPackage.configureAssets(context.applicationContext.assets)
        } else {
            RuntimeMaterialPackage.configureAssets(context.applicationContext.assets)
            FrostedTransmission.prepareAsync()
            BrushedMetalMaterial.prepareAsync()
            LaserFilmMaterial.prepareAsync()
        }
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
            // Environment bytes supplied in initialAssets are used before reading the bundled
            // file; lightweight quality skips image-based lighting entirely.
            val envBuffer = ByteBuffer.wrap(
                initialAssets?.environment
                    ?: readCartridgeAsset("env/cartridge_softbox_ibl.ktx"),
            )
            val iblBundle = KTX1Loader.createIndirectLight(engine, envBuffer)
            // Construction fails here if the KTX bundle yields no cubemap or no indirect light.
            indirectLightCubemap = checkNotNull(iblBundle.cubemap)
            indirectLight = checkNotNull(iblBundle.indirectLight).apply {
                intensity = 24_000f
            }
        }
        compositorMaterial = createCompositorMaterial()
        compositorVertexBuffer = createCompositorVertexBuffer()
        compositorIndexBuffer = createCompositorIndexBuffer()

        // Slots must exist before their ids are marked dirty, so every slot is drawn on the first
        // frame.
        loadOffscreenSlots(initialAssets)
        dirtyRenderSlotIds += slots.map { it.renderSlotId }
        // Each presentation slot maps to its position in the initial frame's slot list.
        presentationAssignments += presentationFrame.slots.mapIndexed { index, slot ->
            slot.slot to index
        }
        createCompositeCards()
        configureCompositeView()
        uiHelper.isOpaque = !transparentCompositeBackground
        uiHelper.isMediaOverlay = false
        // A transparent background needs both the on-top Z order and a translucent surface format;
        // otherwise the surface stays opaque.
        if (transparentCompositeBackground) {
            setZOrderOnTop(true)
            holder.setFormat(PixelFormat.TRANSLUCENT)
        }

        val metrics = resources.displayMetrics
        // The composite is first sized to the full display, before any surface is attached.
        resizeComposite(metrics.widthPixels, metrics.heightPixels)
        configureSurfaceCallbacks()
        // attachTo runs last, after the surface callbacks are configured, so the helper has them
        // when surface events arrive.
        uiHelper.attachTo(this)

        Log.i(
            "PocketLink3DPhase2",
            "offscreen engine created; slots=${slots.size}; renderTargets=${slots.size}; surfaces=1",
        )
    }

    private var insertionDockY = 492f

}
