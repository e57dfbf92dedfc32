package com.melravia.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.SurfaceView
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.Material
import com.google.android.filament.Renderer
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.VertexBuffer
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import java.util.ArrayList
import java.util.IdentityHashMap
import java.util.LinkedHashMap

class OffscreenCartridgeSurface : SurfaceView {
    private val transparentCompositeBackground: Boolean
    private val choreographer = Choreographer.getInstance()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val engine = Engine.create()
    private val renderer = engine.createRenderer()
    private val compositeScene = engine.createScene()
    private val compositeView = engine.createView()
    private val compositeCameraEntity = EntityManager.get().create()
    private val materialProvider = UbershaderProvider(engine)
    private val assetLoader = AssetLoader(
        engine,
        materialProvider,
        EntityManager.get()
    )
    private val resourceLoader = ResourceLoader(engine)
    private val preloadResourceLoader = ResourceLoader(engine)
    private val slots = mutableListOf<OffscreenSlot>()
    private val cachedAssets = LinkedHashMap<String, CachedAsset>()
    private val modelBytes: CartridgeResourceByteCache
    private val coverTextures = IdentityHashMap<FilamentAsset, Texture>()
    private val defaultCoverBindings = IdentityHashMap<FilamentAsset, DefaultCoverBinding>()
    private val lowAppearance: LowQualityCartridgeAppearance?
    private val shellAppearance = CartridgeShellAppearance(engine)
    private val compositeCards = mutableListOf<CompositeCard>()
    private val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    private var swapChain: SwapChain? = null
    private var presentationFrame: CartridgePresentationFrame
    private val dirtyRenderSlotIds = mutableSetOf<Int>()
    private var compositeDirty = false
    private var insertionDock: CartridgeDockMesh? = null
    /**
     * A new library submission marks the composite dirty and asks for a frame.
     * scheduleFrameIfNeeded also treats a pending submission as work on its own.
     */
    private val librarySubmission = CartridgeLatestSubmission<CartridgeLibrarySubmission> {
        compositeDirty = true
        scheduleFrameIfNeeded()
    }
    private var flushingLibrarySubmission = false
    private var rendering = false
    private var destroyed = false
    private var destroyRequested = false
    internal var retainForHandoff = false
    private val runDynamicProbe: Boolean
    private lateinit var dynamicProbeSpecs: List<CartridgeRenderSpec>
    private lateinit var pendingProductionPreloadCandidates: List<CartridgeRenderSpec>
    private lateinit var lastProductionPreloadCandidates: List<CartridgeRenderSpec>
    private val productionPreloadWindow: CartridgeAssetPreloadWindow
    private var productionPreloadDirection = 0
    private var hostDestroyedCallback: (() -> Unit)? = null
    private var activeAsyncAssetLoad: ActiveAsyncAssetLoad? = null
    private var asyncAssetUpdateScheduled = false
    private var outputProbeTexture: Texture? = null
    private var productionMotionActive = false
    private var foilSweepEpoch = 0L
    private var sweepFrameActive = false
    private val dynamicProbeRunnable: Runnable
    /**
     * The flag is cleared before rescheduling, so this run no longer counts as a pending update.
     */
    private val asyncAssetUpdateRunnable = Runnable {
        asyncAssetUpdateScheduled = false
        scheduleAsyncAssetUpdate(immediate = true)
    }
    private val productionPreloadRunnable: Runnable
    private val foilSweepTick: Runnable
    private val frameCallback: Choreographer.FrameCallback
    private val colorGrading: ColorGrading
    private val indirectLightCubemap: Texture?
    private val indirectLight: IndirectLight?
    private val compositorMaterial: Material
    private val compositorVertexBuffer: VertexBuffer
    private val compositorIndexBuffer: IndexBuffer
    private var frameCallbackPosted = false

    /**
     * All channels are zero, so the target stays fully transparent where nothing is drawn.
     */
    private fun transparentClearOptions(): Renderer.ClearOptions =
        renderer.clearOptions.apply {
            clear = true
            clearColor = floatArrayOf(0f, 0f, 0f, 0f)
        }

    private fun backgroundClearOptions(): Renderer.ClearOptions =
        renderer.clearOptions.apply {
            clear = true
            // Only the opaque branch sets alpha to 1. The transparent branch lets the window
            // behind show through.
            clearColor = if (transparentCompositeBackground) {
                floatArrayOf(0f, 0f, 0f, 0f)
            } else {
                floatArrayOf(0.839f, 0.855f, 0.863f, 1f)
            }
        }

    fun startRendering() {
        if (rendering || destroyed || destroyRequested) return
        rendering = true
        scheduleAsyncAssetUpdate()
        foilSweepEpoch = SystemClock.uptimeMillis()
        mainHandler.post(foilSweepTick)
        compositeDirty = true
        scheduleFrameIfNeeded()
        if (!runDynamicProbe) {
            // indexOfFirst gives -1 when the selected game is not in the list, so the preload
            // centers on the first entry.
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

    fun stopRendering() {
        if (!rendering) return
        rendering = false
        mainHandler.removeCallbacks(asyncAssetUpdateRunnable)
        asyncAssetUpdateScheduled = false
        mainHandler.removeCallbacks(foilSweepTick)
        for (slot in slots) {
            // -1f turns off the plastic and foil sweeps. Slots that changed stay marked dirty so
            // the next startRendering redraws them without the highlight.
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
        lastProductionPreloadCandidates = emptyList()
        productionPreloadWindow.reset()
        productionMotionActive = false
        stopAssetReadSession()
        // The flag is reset together with the removal, so a later scheduleFrameIfNeeded can post
        // again.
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
     * If teardown has already finished, the callback runs at once instead of waiting for an event
     * that has already happened.
     */
    fun setOnHostDestroyed(callback: () -> Unit) {
        if (destroyed) {
            callback()
            return
        }
        hostDestroyedCallback = callback
    }

    private fun scheduleFrameIfNeeded(delayMillis: Long = 0L) {
        // && binds tighter than ||, so the last four conditions together mean there is nothing to
        // draw. frameCallbackPosted keeps at most one frame callback queued.
        if (!rendering || destroyed || destroyRequested || flushingLibrarySubmission ||
            frameCallbackPosted ||
            dirtyRenderSlotIds.isEmpty() &&
            !compositeDirty && !sweepFrameActive &&
            librarySubmission.pending == null
        ) return
        frameCallbackPosted = true
        if (delayMillis > 0L) {
            choreographer.postFrameCallbackDelayed(
                frameCallback,
                delayMillis
            )
        } else {
            choreographer.postFrameCallback(frameCallback)
        }
    }

    /**
     * Returns its argument unchanged, so a composite card samples the slot texture directly.
     */
    private fun compositeTexture(source: Texture): Texture = source

    /**
     * destroyRequested is set before stopRendering so startRendering and scheduleFrameIfNeeded
     * refuse new work during a deferred teardown.
     */
    fun destroyRenderHost() {
        if (destroyed || destroyRequested) return
        destroyRequested = true
        stopRendering()
        stopAssetReadSession()
        removeCallbacks(dynamicProbeRunnable)
        // An in-flight async load still uses the engine and loaders, so the engine is not freed
        // under it.
        if (activeAsyncAssetLoad != null) {
            Log.i("PocketLink3DPhase2", "offscreen engine destroy deferred for async asset completion")
            scheduleAsyncAssetUpdate()
            return
        }
        destroyRenderHostNow()
    }

    /**
     * Runs only once no async load holds an asset; while one is active it returns and leaves
     * teardown to a later call, since destroyRenderHost only sets destroyRequested and schedules
     * an async update.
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
        // The swap chain goes first, then flushAndWait drains queued GPU work, so nothing below is
        // freed while a frame still uses it.
        engine.flushAndWait()
        val flushFinished = System.nanoTime()
        insertionDock?.release()
        insertionDock = null
        for (card in compositeCards) {
            compositeScene.removeEntity(card.entity)
            engine.destroyEntity(card.entity)
            engine.destroyMaterialInstance(card.materialInstance)
            EntityManager.get().destroy(card.entity)
        }
        compositeCards.clear()
        val compositeCardsFinished = System.nanoTime()
        for (slot in slots) {
            defaultCoverBindings.remove(slot.asset)
            coverTextures.remove(slot.asset)?.let { engine.destroyTexture(it) }
            lowAppearance?.release(slot.asset)
            shellAppearance.release(slot.asset)
            assetLoader.destroyAsset(slot.asset)
            // destroyEntity drops the entity's components in the engine, and EntityManager.destroy
            // then frees the id itself.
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
            // Cleared from each slot scene before the shared indirect light is destroyed further
            // down.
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
        // Cached assets are freed after the slots, and the byte cache is closed after them.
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
        // The engine is destroyed last, after every object it created.
        engine.destroy()
        val destroyFinished = System.nanoTime()
        destroyed = true
        // Nanoseconds are shown as milliseconds with two decimals, e.g. 2_500_000 ns gives "2.50".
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
        // Cleared before the call so the callback runs at most once, even if it calls back into
        // this surface.
        hostDestroyedCallback?.let {
            hostDestroyedCallback = null
            it()
        }
    }

    private data class ActiveAsyncAssetLoad(
        val pending: PendingAssetBytes,
        val asset: FilamentAsset,
        val startedAtNanos: Long,
        val createNanos: Long,
        val beginNanos: Long,
        val updateCpuNanos: MutableList<Long> = ArrayList()
    )

    override fun onDetachedFromWindow() {
        /**
         * With retainForHandoff set, the engine and its resources survive detaching and only frame
         * work stops.
         */
        if (retainForHandoff) stopRendering() else destroyRenderHost()
        super.onDetachedFromWindow()
    }
}
