package com.melravia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.SurfaceView
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.Material
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.Utils
import java.util.IdentityHashMap
import kotlin.collections.ArrayDeque

class OffscreenCartridgeSurface @JvmOverloads constructor(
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
    private var activeAsyncAssetLoad: ActiveAsyncAssetLoad? = null
    private var assetReadSession: AssetReadSession? = null
    private var asyncAssetUpdateScheduled = false
    private var compositeRenderCount = 0
    private var destroyRequested = false
    private var destroyed = false
    private var dynamicProbeAwaitingFrame = false
    private var dynamicProbeBeginFrameAttempts = 0
    private var dynamicProbeBeginFrameRejected = 0
    private var dynamicProbeCompositeBaseline = 0
    private var dynamicProbePhase = 0
    private var dynamicProbeSlotBaseline = 0
    private var dynamicProbeStarted = false
    private var dynamicProbeStep = 0
    private var firstFramePresented = false
    private var flushingLibrarySubmission = false
    private var foilSweepEpoch = 0L
    private var foilSweepGame: String? = null
    private var foilSweepPaused = false
    private var frameCallbackPosted = false
    private var frameResultLogged = false
    private var insertionDock: CartridgeDockMesh? = null
    private var insertionOcclusionY: Float? = null
    private var libraryPitchOffset = 0f
    private var libraryYawOffset = 0f
    private var outputProbeTexture: Texture? = null
    private var paintFlowActive = false
    private var productionMotionActive = false
    private var rendering = false
    private var retainForHandoff = false
    private var slotRenderCount = 0
    private var swapChain: SwapChain? = null
    private var sweepFrameActive = false

    /**
     * Choreographer.getInstance() is bound to the calling thread's Looper and throws on a thread
     * without one, so this view must be constructed on a Looper thread.
     */
    private val choreographer = Choreographer.getInstance()
    /**
     * Always posts to the main looper, whichever thread constructed the view.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Field initialisers run in declaration order, so the engine must be created before the
     * renderer, scene, view, camera and loaders that use it.
     */
    private val engine = Engine.create()
    private val renderer = engine.createRenderer()
    private val compositeScene = engine.createScene()
    private val compositeView = engine.createView()
    /**
     * A camera is a component on an entity, so the entity is created first and the camera is
     * attached to it.
     */
    private val compositeCameraEntity = EntityManager.get().create()
    private val compositeCamera = engine.createCamera(compositeCameraEntity)
    private val materialProvider = UbershaderProvider(engine)
    /**
     * Shares the global EntityManager with compositeCameraEntity, so asset entities and the camera
     * come from one entity space.
     */
    private val assetLoader = AssetLoader(
        engine,
        materialProvider,
        EntityManager.get(),
    )
    private val resourceLoader = ResourceLoader(engine)
    private val preloadResourceLoader = ResourceLoader(engine)
    private val slots: List<OffscreenSlot>
    /**
     * Iterates in insertion order.
     */
    private val cachedAssets = linkedMapOf<String, CachedAsset>()
    private val modelBytes: CartridgeResourceByteCache
    /**
     * Keyed by reference identity, not equals(), so two separately loaded assets never share an
     * entry.
     */
    private val coverTextures = IdentityHashMap<FilamentAsset, Texture>()
    private val defaultCoverBindings = IdentityHashMap<FilamentAsset, DefaultCoverBinding>()
    private val coverFlowStore = CoverFlowStore()
    private val lowAppearance = LowQualityCartridgeAppearance()
    private val shellAppearance = CartridgeShellAppearance()
    private val compositeCards: List<CompositeCard>
    private val baseAssetTransforms: Map<Int, FloatArray>
    /**
     * Each array holds one 4x4 matrix (16 floats).
     */
    private val poseYawMatrix = FloatArray(16)
    private val posePitchMatrix = FloatArray(16)
    private val poseRollMatrix = FloatArray(16)
    private val poseYawPitchMatrix = FloatArray(16)
    private val poseDynamicRotation = FloatArray(16)
    private val poseLocalTransform = FloatArray(16)
    private val poseScreenRollMatrix = FloatArray(16)
    private val poseFinalTransform = FloatArray(16)
    private val compositeSampler: TextureSampler
    private val coverSampler: TextureSampler
    private val defaultCoverSampler: TextureSampler
    /**
     * DONT_CHECK: UiHelper does not test for a lost GL context.
     */
    private val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    private val initialSpecs: List<CartridgeRenderSpec>
    private val initialSelectedIndex: Int
    private var presentationFrame: CartridgePresentationFrame? = null
    private val dirtyRenderSlotIds: MutableSet<Int> = mutableSetOf()
    private val presentationAssignments: MutableMap<CartridgePresentationSlot, Int> = mutableMapOf()
    /**
     * Starts true, so nothing is treated as already composited.
     */
    private var compositeDirty = true
    private val librarySubmission: CartridgeLatestSubmission<CartridgeLibrarySubmission>
    private val afterNextPresentedFrame: MutableList<() -> Unit> = mutableListOf()
    private val requiredFrameAdmission: CartridgeRequiredFrameAdmission
    private var dynamicProbeSpecs: List<CartridgeRenderSpec> = emptyList()
    private val dynamicProbeTransformFrameTimes: MutableList<Long> = mutableListOf()
    private val dynamicProbeAttemptFrameTimes: MutableList<Long> = mutableListOf()
    private val dynamicProbeSlotPassCpuNanos: MutableList<Long> = mutableListOf()
    private val dynamicProbeSlotCpuNanos: MutableList<Long> = mutableListOf()
    private val dynamicProbeSlotCounts: MutableList<Int> = mutableListOf()
    private val dynamicProbeBeginFrameCpuNanos: MutableList<Long> = mutableListOf()
    private val dynamicProbeRejectedBeginFrameCpuNanos: MutableList<Long> = mutableListOf()
    private val dynamicProbeCompositeRenderCpuNanos: MutableList<Long> = mutableListOf()
    private val dynamicProbeEndFrameCpuNanos: MutableList<Long> = mutableListOf()
    private val dynamicProbeCompositeCpuNanos: MutableList<Long> = mutableListOf()
    /**
     * Kotlin's ArrayDeque, imported explicitly in place of java.util's.
     */
    private val pendingAssetBytes = ArrayDeque<PendingAssetBytes>()
    private var pendingProductionPreloadCandidates: List<CartridgeRenderSpec> = emptyList()
    private var lastProductionPreloadCandidates: List<CartridgeRenderSpec> = emptyList()
    private val productionPreloadWindow: CartridgeAssetPreloadWindow
    private var productionPreloadDirection = 0
    private val foregroundPreloadLimit: Int
    private val dynamicProbeRunnable: Runnable
    private val asyncAssetUpdateRunnable: Runnable
    private val productionPreloadRunnable: Runnable
    private val paintFlowEpoch: Long
    private val foilSweepTick: Runnable
    private val frameCallback: Choreographer.FrameCallback
    private val colorGrading: ColorGrading
    private val indirectLightCubemap: Texture
    private val indirectLight: IndirectLight
    private val compositorMaterial: Material
    private val compositorVertexBuffer: VertexBuffer
    private val compositorIndexBuffer: IndexBuffer
    private var insertionDockY = 0f

    private companion object {
        const val BACKGROUND_RETAINED_PRELOAD_LIMIT = 2
        /**
         * Near 1 and far 12 span 11 units. With a camera at the origin looking down -Z,
         * MODEL_DEPTH (-4) is 4 units away and falls inside this range.
         */
        const val CAMERA_FAR = 12.0
        const val CAMERA_FOCAL_LENGTH = 28.0
        const val CAMERA_NEAR = 1.0
        const val COMPOSITE_BASE_HORIZONTAL_CORRECTION = 1.025f
        const val COMPOSITE_BASE_VERTICAL_CORRECTION = 1.03f
        const val COMPOSITE_FOCUS_CENTER_Y_PX = 18f
        const val COMPOSITE_FOCUS_HORIZONTAL_CORRECTION = 0.145f
        const val COMPOSITE_FOCUS_VERTICAL_CORRECTION = 0.29f
        /**
         * Materials are matched against this name to find the cover surface.
         */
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

        @Volatile
        private var packagedCompositorBytes: ByteArray? = null

        /**
         * Candidate parameter names for the cover texture, since a material may expose either one.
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

        /**
         * Companion init runs when the class is first initialised, before any instance field, so
         * Utils.init() loads Filament's native libraries before Engine.create() below.
         */
        init {
            Utils.init()
        }
    }
}
