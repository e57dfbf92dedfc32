package com.melravia.app

import android.content.Context
import android.opengl.Matrix
import android.util.Log
import android.view.SurfaceView
import com.google.android.filament.Engine
import com.google.android.filament.TextureSampler
import com.google.android.filament.gltfio.ResourceLoader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class OffscreenCartridgeSurface(context: Context) : SurfaceView(context) {
    /**
     * The probe can run only in debug builds with the probe flag set.
     */
    private val runDynamicProbe = BuildConfig.DEBUG && BuildConfig.MELRAVIA_3D_DYNAMIC_PROBE
    private val probeWarmupMs = BuildConfig.MELRAVIA_3D_PROBE_WARMUP_MS
    private val compositorProbeVariant = CompositorProbeVariant.parse(BuildConfig.MELRAVIA_3D_PROBE_VARIANT)
    private val slotBloomEnabled = BuildConfig.DEBUG && BuildConfig.MELRAVIA_3D_SLOT_BLOOM
    private val compositeVerticalCropFraction = BuildConfig.MELRAVIA_3D_COMPOSITE_VERTICAL_CROP
    private val beginFrameRetryDelayMs = BuildConfig.MELRAVIA_3D_BEGIN_FRAME_RETRY_DELAY_MS
    private lateinit var engine: Engine
    private lateinit var resourceLoader: ResourceLoader
    private lateinit var slots: List<OffscreenSlot>
    private lateinit var cachedAssets: LinkedHashMap<String, CachedAsset>
    private lateinit var compositeCards: List<CompositeCard>
    private lateinit var compositeSampler: TextureSampler
    private lateinit var presentationFrame: CartridgePresentationFrame
    private lateinit var dirtyRenderSlotIds: MutableSet<Int>
    private lateinit var presentationAssignments: MutableMap<CartridgePresentationSlot, Int>
    private lateinit var librarySubmission: CartridgeLatestSubmission<CartridgeLibrarySubmission>
    private lateinit var afterNextPresentedFrame: MutableList<() -> Unit>
    private lateinit var dynamicProbeRunnable: Runnable
    private var destroyed = false
    private var destroyRequested = false
    private var rendering = false
    private var compositeDirty = false
    private var productionMotionActive = false
    private var flushingLibrarySubmission = false
    private var slotRenderCount = 0
    private var compositeRenderCount = 0
    private var dynamicProbeStarted = false
    private var dynamicProbeSlotBaseline = 0
    private var dynamicProbeCompositeBaseline = 0
    private var dynamicProbeSpecs: List<CartridgeRenderSpec> = emptyList()
    private var productionPreloadDirection = 1

    private var insertionDock: CartridgeDockMesh? = null
    private var insertionOcclusionY: Float? = null

    var libraryYawOffset = 0f
    var libraryPitchOffset = 0f

    private fun applyCompositeTransforms(width: Int, height: Int) {
        insertionDock?.resize(width, height)
        // Card layout uses a 1280x720 design space, fitted to the width and the cropped height.
        // For example, 1920x1080 with a crop fraction of 1 gives scale 1.5 and contentOffset 0, so
        // a card centred at x 640 maps to clip x 0.
        val verticalCrop = height.toFloat() / compositeVerticalCropFraction
        val scale = min(width.toFloat() / 1280f, verticalCrop / 720f)
        val contentOffset = (verticalCrop / scale - 720f) * 0.5f
        val halfScreenHeight = verticalCrop * 0.5f
        // With no occlusion line the intercept is -4, well below the clip-space bottom of -1.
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
            val focus = slot.transform.viewFocusCorrection.coerceIn(0f, 1f)
            val centerX = (slot.transform.centerX - 640f) * scale * 2f / width
            val fit = 612f * scale * slot.transform.viewScale * 2f / width * (focus * 0.145f + 1.025f)
            val centerY = (halfScreenHeight - (slot.transform.centerY + contentOffset) * scale) * 2f / height -
                18f * focus * 2f / height
            val baseHeight = 454f * scale
            val fillH = slot.transform.viewScale * baseHeight * 2f / height * (focus * 0.29f + 1.03f)
            val matrix = card.transform
            Matrix.setIdentityM(matrix, 0)
            val roll = Math.toRadians((slot.transform.viewRoll - slot.transform.viewRollCorrection).toDouble())
            val cosRoll = cos(roll).toFloat()
            val sinRoll = sin(roll).toFloat()
            val yaw = Math.toRadians(slot.transform.viewYaw.toDouble())
            val yawFit = fit * cos(yaw).toFloat()
            val yawX = cosRoll * yawFit
            matrix[0] = yawX
            // Clip-space x and y span different pixel counts, so the cross terms are scaled by
            // width/height (and by height/width below) to keep a rolled card rectangular on
            // screen.
            val yawY = -sinRoll * yawFit * width / height
            matrix[1] = yawY
            val fillHRoll = sinRoll * fillH * height / width
            matrix[4] = fillHRoll
            val fillVRoll = cosRoll * fillH
            matrix[5] = fillVRoll
            val lift = -0.04000002f
            matrix[12] = centerX - fillHRoll * lift
            matrix[13] = centerY + baseHeight * 2f / height * lift - lift * fillVRoll
            // These halvings come after the translation, so matrix[12] and matrix[13] are computed
            // from the unhalved fillHRoll and fillVRoll. Moving them earlier changes where each
            // card sits.
            matrix[0] = yawX * 0.5f
            matrix[1] = yawY * 0.5f
            matrix[4] = fillHRoll * 0.5f
            matrix[5] = fillVRoll * 0.5f
            // The transform is sent to the engine only when it differs from the last one sent. The
            // same holds for every other parameter guarded by card.submissions.
            if (card.submissions.transformChanged(matrix)) {
                val instance = engine.transformManager.getInstance(card.entity)
                engine.transformManager.setTransform(instance, matrix)
            }
        }
        // Blend order is set in its own pass, after every card's transform and alpha for this
        // frame are set.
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

    fun submitLibraryFrame(
        games: List<CartridgeRenderSpec>,
        selectedIndex: Int,
        progress: Float,
        motion: Float,
        idleFloat: Float,
        overlayVisible: Boolean,
        horizontalOffset: Float = 0f,
    ) {
        // Submissions are dropped when the list is empty or teardown has started. Only the latest
        // one is kept until the next flush.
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

    private fun flushLibrarySubmission() {
        // Nothing is done when no submission is pending. The flag below is reset in finally, so it
        // cannot stay set if the presentation step throws.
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
            // Motion is checked before progress. Values within ±0.01 keep the previous preload
            // direction.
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

    fun submitPresentationFrame(next: CartridgePresentationFrame) {
        // Any pending library submission is discarded, so a directly submitted frame is not
        // replaced by an older queued one on the next flush.
        librarySubmission.clear()
        if (destroyed || next == presentationFrame) return
        // Fast path: if resources are unchanged and every presentation slot still maps to a render
        // slot holding the same spec, only poses and composite transforms are updated. No assets
        // are rebound.
        if (CartridgePresentationResources.unchanged(presentationFrame, next) &&
            next.slots.all { slot ->
                val slotId = presentationAssignments[slot.slot]
                slots.any { it.renderSlotId == slotId && it.renderSpec == slot.renderSpec }
            }
        ) {
            next.slots.forEach { slot ->
                val renderSlotId = presentationAssignments.getValue(slot.slot)
                val offscreen = slots.first { it.renderSlotId == renderSlotId }
                if (applySlotPose(offscreen, slot.transform)) dirtyRenderSlotIds += renderSlotId
            }
            presentationFrame = next
            if (width > 0 && height > 0) applyCompositeTransforms(width, height)
            compositeDirty = true
            scheduleFrameIfNeeded()
            return
        }

        val submitStart = System.nanoTime()
        val plan = CartridgeRenderSlotReusePlanner.plan(
            slots.map { CartridgeRenderSlotState(it.renderSlotId, it.renderSpec) },
            next,
        )
        val assignments = plan.assignments.associateBy { it.renderSlotId }
        plan.rebindRenderSlotIds.forEach { renderSlotId ->
            val slot = slots.first { it.renderSlotId == renderSlotId }
            val spec = assignments.getValue(renderSlotId).presented.renderSpec
            slot.scene.removeEntities(slot.asset.entities)
            // The cached lookup happens before the outgoing asset is cached, so this slot's own
            // asset is never handed straight back to it.
            val cached = takeCachedAsset(spec)
            cacheAsset(slot.renderSpec, slot.asset)
            slot.asset = cached?.asset ?: createAsset(spec)
            // A cached asset may have been built for a different spec. Its shell appearance is
            // reapplied, and the cover is reloaded only when the file path or revision differs.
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
            // Cleared so that no pose from the previously bound asset carries over.
            slot.lastPose = null
            slot.scene.addEntities(slot.asset.entities)
            Log.i(
                "PocketLink3DPhase2",
                "asset rebind; cacheHit=${cached != null}; gameId=${spec.gameId}",
            )
        }
        if (plan.rebindRenderSlotIds.isNotEmpty()) {
            // Trim retained resource data once after rebinding.
            resourceLoader.evictResourceData()
        }
        (plan.rerenderRenderSlotIds - plan.rebindRenderSlotIds).forEach { renderSlotId ->
            val slot = slots.first { it.renderSlotId == renderSlotId }
            val spec = assignments.getValue(renderSlotId).presented.renderSpec
            // The old spec is captured before it is overwritten, so the cover comparison can see
            // what changed.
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
        dirtyRenderSlotIds += plan.rerenderRenderSlotIds
        plan.assignments.forEach { assignment ->
            val slot = slots.first { it.renderSlotId == assignment.renderSlotId }
            if (applySlotPose(slot, assignment.presented.transform)) {
                dirtyRenderSlotIds += slot.renderSlotId
            }
        }
        // Assignments are rebuilt from scratch. A presentation slot left out of the plan gets no
        // render slot, and its card is hidden below.
        presentationAssignments.clear()
        plan.assignments.forEach { assignment ->
            presentationAssignments[assignment.presentationSlot] = assignment.renderSlotId
        }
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
        if (width > 0 && height > 0) applyCompositeTransforms(width, height)
        compositeDirty = true
        scheduleFrameIfNeeded()
        // Timing is logged only when a slot was rebound or re-rendered.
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

    fun runAfterNextPresentedFrame(callback: () -> Unit) {
        // Callbacks are ignored once teardown has started. The composite is marked dirty so a
        // frame is presented even if nothing else changed.
        if (destroyed || destroyRequested) return
        afterNextPresentedFrame += callback
        compositeDirty = true
        scheduleFrameIfNeeded()
    }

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
            // The preload finishes later. By then the surface may be destroyed or no longer
            // rendering, so the probe is started only if it is still live.
            if (!destroyed && rendering) {
                // Baselines are taken after preloading, so counts measured by the probe exclude
                // preload work.
                dynamicProbeSlotBaseline = slotRenderCount
                dynamicProbeCompositeBaseline = compositeRenderCount
                // A negative warmup is clamped to zero.
                postDelayed(dynamicProbeRunnable, probeWarmupMs.coerceAtLeast(0L))
            }
        }
    }

    private fun preloadDynamicProbeAssets(onComplete: () -> Unit) {
        // If the selected game is not in the specs, indexOfFirst returns -1, and this is clamped
        // to 0 below.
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
}
