package com.melravia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import java.util.concurrent.Executors

class OffscreenCartridgeSurface(
    context: Context,
    private val runDynamicProbe: Boolean,
    private val assetReadDelayMs: Long,
    private val asyncInitialUpdateDelayMs: Long,
    private val foregroundPreloadLimit: Int,
) : SurfaceView(context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    private var assetReadSession: AssetReadSession? = null
    private val pendingAssetBytes = ArrayDeque<PendingAssetBytes>()
    private var activeAsyncAssetLoad: ActiveAsyncAssetLoad? = null
    private var asyncAssetUpdateScheduled = false
    private lateinit var slots: List<OffscreenSlot>
    private lateinit var cachedAssets: LinkedHashMap<String, CachedAsset>
    private lateinit var assetLoader: AssetLoader
    private lateinit var preloadResourceLoader: ResourceLoader
    private lateinit var modelBytes: CartridgeResourceByteCache
    private var lowAppearance: LowQualityCartridgeAppearance? = null
    private lateinit var shellAppearance: CartridgeShellAppearance
    private var dynamicProbeSpecs: List<CartridgeRenderSpec> = emptyList()
    private var rendering = false
    private var productionMotionActive = false
    private var destroyed = false
    private var destroyRequested = false
    private lateinit var productionPreloadWindow: CartridgeAssetPreloadWindow
    private var productionPreloadDirection = 1
    private var lastProductionPreloadCandidates: List<CartridgeRenderSpec>? = null
    private var pendingProductionPreloadCandidates: List<CartridgeRenderSpec> = emptyList()
    private val productionPreloadRunnable = Runnable { runProductionAssetPreload() }
    private val asyncAssetUpdateRunnable = Runnable { updateAsyncAssetLoad() }

    private fun requestProductionAssetPreload(
        games: List<CartridgeRenderSpec>,
        selectedIndex: Int,
        motionDirection: Int,
    ) {
        if (runDynamicProbe || games.isEmpty() || destroyed || destroyRequested) return
        // Any direction that is not negative, including 0, counts as forward.
        productionPreloadDirection = if (motionDirection < 0) -1 else 1
        val candidates =
            productionPreloadWindow.candidates(
                games,
                slots.mapTo(mutableSetOf()) { it.renderSpec.gameId },
                selectedIndex,
                productionPreloadDirection,
            )
        // Structural list equality, so an unchanged window causes no rescheduling.
        if (candidates == lastProductionPreloadCandidates) return
        val schedule = CartridgeAssetPreloadScheduler.schedule(
            desiredCandidates = candidates,
            previousDesiredCandidates = lastProductionPreloadCandidates,
            cachedSpecs = cachedAssets.values.map { it.renderSpec },
        )
        if (!schedule.changed) return
        lastProductionPreloadCandidates = schedule.desiredCandidates
        // Debounce: each changed request cancels the pending run, and loading starts 220 ms after
        // the last change.
        mainHandler.removeCallbacks(productionPreloadRunnable)
        pendingProductionPreloadCandidates = emptyList()
        if (!schedule.candidatesToLoad.isEmpty()) {
            pendingProductionPreloadCandidates = schedule.candidatesToLoad
            mainHandler.postDelayed(productionPreloadRunnable, 220L)
        }
    }

    private fun runProductionAssetPreload() {
        if (destroyed || destroyRequested || !rendering) return
        if (productionMotionActive) {
            // While motion is active the pending candidates are kept and checked again every 50
            // ms.
            mainHandler.postDelayed(productionPreloadRunnable, 50L)
            return
        }
        val candidates = pendingProductionPreloadCandidates
        // Cleared before loading so that a later run does not load the same candidates again.
        pendingProductionPreloadCandidates = emptyList()
        if (candidates.isNotEmpty()) {
            preloadAssets(candidates) {}
        }
    }

    private fun preloadAssets(candidates: List<CartridgeRenderSpec>, onComplete: () -> Unit) {
        // An empty list completes at once and leaves any running session untouched.
        if (candidates.isEmpty()) {
            onComplete()
            return
        }
        // A new preload replaces the previous session, and that session's queued bytes are
        // dropped.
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

    private fun readNextAssetInput(session: AssetReadSession) {
        // A stopped or replaced session schedules no more reads, and each completion queues only
        // the next read, so at most one read per session is in flight.
        if (session !== assetReadSession || destroyed || destroyRequested) return
        val request = session.requests.removeFirstOrNull() ?: return
        session.executor.execute {
            if (assetReadDelayMs > 0L) {
                try {
                    Thread.sleep(assetReadDelayMs)
                } catch (e: InterruptedException) {
                    // An interrupt from shutdownNow in stopAssetReadSession ends the task without
                    // posting a result.
                    return@execute
                }
            }
            val readStartedAt = System.nanoTime()
            // A failed model read becomes a failure result, which is logged and counted as
            // completed instead of stalling the session.
            val bytesResult = runCatching {
                modelBytes.read(request.renderSpec.modelAsset) { }
            }
            val coverBytes = readCoverBytes(request.renderSpec)
            val readNanos = System.nanoTime() - readStartedAt
            post { acceptAssetBytes(session, request, bytesResult, coverBytes, readNanos) }
        }
    }

    private fun acceptAssetBytes(
        session: AssetReadSession,
        request: CartridgeAssetPreloadRequest,
        bytesResult: Result<ByteArray?>,
        coverBytes: PreparedCartridgeCover,
        readNanos: Long,
    ) {
        // Results from a stopped or replaced session are dropped here without counting toward any
        // session's remaining total.
        if (session !== assetReadSession) return
        val spec = request.renderSpec
        val disposition =
            session.gate.disposition(
                request = request,
                activeSpecs = dynamicProbeSpecs.associateBy(CartridgeRenderSpec::gameId),
                visibleGameIds = slots.mapTo(mutableSetOf()) { it.renderSpec.gameId },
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

    private fun startNextAsyncAssetLoad() {
        // Only one asset is submitted to the shared ResourceLoader at a time, because its async
        // progress is read for the loader as a whole rather than per asset.
        if (activeAsyncAssetLoad != null || destroyed) return
        val pending = pendingAssetBytes.removeFirstOrNull()
        if (pending == null) {
            // A requested destroy is put off until the queue drains and no async load is active.
            if (destroyRequested) destroyRenderHostNow()
            return
        }
        // The gate is checked again because the visible, cached or probe sets may have changed
        // while these bytes waited in the queue.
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
        // A rejected submit releases the asset fully and moves on, so the queue never waits on an
        // asset that will make no progress.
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
     * The scheduled flag allows only one pending update post at a time.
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
        // For example, with initial true and asyncInitialUpdateDelayMs 0, the first poll uses the
        // 16 ms default, about one frame at 60 Hz.
        val delayMs =
            if (initial && asyncInitialUpdateDelayMs > 0L) {
                asyncInitialUpdateDelayMs
            } else {
                16L
            }
        mainHandler.postDelayed(asyncAssetUpdateRunnable, delayMs)
    }

    private fun updateAsyncAssetLoad() {
        asyncAssetUpdateScheduled = false
        val active = activeAsyncAssetLoad ?: return
        // Polling stops while not rendering, but the active load is kept and resumes once an
        // update is scheduled again.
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
        if (progress < 1f) {
            scheduleAsyncAssetUpdate()
            return
        }

        // The active load is cleared before finishing so that startNextAsyncAssetLoad below can
        // submit the next asset.
        activeAsyncAssetLoad = null
        val pending = active.pending
        val spec = pending.request.renderSpec
        val disposition = preloadDisposition(pending.session, pending.request)
        // Once destroy has been requested, a finished asset is destroyed instead of cached.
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

    private fun preloadDisposition(
        session: AssetReadSession,
        request: CartridgeAssetPreloadRequest,
    ): CartridgeAssetPreloadDisposition =
        session.gate.disposition(
            request = request,
            activeSpecs = dynamicProbeSpecs.associateBy(CartridgeRenderSpec::gameId),
            visibleGameIds = slots.mapTo(mutableSetOf()) { it.renderSpec.gameId },
            cachedGameIds = cachedAssets.values.mapTo(mutableSetOf()) { it.renderSpec.gameId },
        )

    private fun completeAssetReadRequest(session: AssetReadSession) {
        if (session !== assetReadSession) return
        // remaining counts every request, including discarded and failed ones, so the session ends
        // after exactly requests.size completions.
        session.remaining -= 1
        if (session.remaining == 0) {
            session.executor.shutdown()
            assetReadSession = null
            // onComplete is skipped when a destroy is pending.
            if (!destroyRequested) session.onComplete()
        } else {
            readNextAssetInput(session)
        }
    }

    private fun stopAssetReadSession() {
        val session = assetReadSession ?: return
        session.gate.stop()
        session.executor.shutdownNow()
        session.requests.clear()
        assetReadSession = null
        pendingAssetBytes.removeAll { it.session === session }
        Log.i("PocketLink3DPhase2", "asset byte preload session stopped")
    }

    private fun cacheAsset(spec: CartridgeRenderSpec, asset: FilamentAsset) {
        val key = assetCacheKey(spec)
        // LinkedHashMap keeps insertion order, and replacing an existing key keeps that key's
        // original position.
        val previous = cachedAssets.put(key, CachedAsset(spec, asset))
        // Identity check so that re-caching the same asset does not destroy the asset that was
        // just stored.
        if (previous != null && previous.asset !== asset) destroyCachedAsset(previous)
        // Evicts from the oldest insertion. With a limit of 3, caching a fourth key destroys the
        // first one. A limit of 0 or less empties the cache, including the asset just added.
        while (cachedAssets.size > foregroundPreloadLimit) {
            val oldestKey = cachedAssets.keys.first()
            cachedAssets.remove(oldestKey)?.let(::destroyCachedAsset)
        }
    }

}
