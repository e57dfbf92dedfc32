package com.melravia.app

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView

class OffscreenCartridgeSurface @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
) : SurfaceView(context, attributeSet) {

    private fun trimCachedAssetsForBackground() {
        // Skipped while the stress probe runs so its assets stay cached. With two or fewer entries
        // there is nothing beyond the limit of two to release.
        if (runDynamicProbe || cachedAssets.size <= 2) return
        val retained = CartridgeAssetCacheRetentionPlanner.retained(
            cachedElements = cachedAssets.values.map(CachedAsset::renderSpec),
            priorityCandidates = lastProductionPreloadCandidates,
            limit = 2,
        )
        // Retained specs are matched back to cache entries through the same key used to store
        // them, so any spec whose key is not retained is released.
        val retainedKeys = retained.mapTo(mutableSetOf(), ::assetCacheKey)
        // This builds a separate list before any removal, so removing entries does not change the
        // key view being walked.
        val releasedKeys = cachedAssets.keys.filterNot(retainedKeys::contains)
        releasedKeys.forEach { key -> cachedAssets.remove(key)?.let(::destroyCachedAsset) }
        Log.i(
            PROTOTYPE_TAG,
            "asset cache trimmed for background; retained=${cachedAssets.size}; released=${releasedKeys.size}",
        )
    }

    private fun takeCachedAsset(spec: CartridgeRenderSpec): CachedAsset? {
        // Taking an asset removes it from the cache, so the caller now owns it and a later trim
        // cannot destroy it.
        return cachedAssets.remove(assetCacheKey(spec))
    }

    // NUL-separated so that no field value can run into the next one.
    private fun assetCacheKey(spec: CartridgeRenderSpec): String {
        return listOf(spec.gameId, spec.modelAsset, spec.coverFilePath.orEmpty(), spec.coverRevision)
            .joinToString("\u0000")
    }

    /**
     * Cover bindings, textures and appearances tied to the asset are released before the asset
     * itself is destroyed.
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
        if (destroyed || !rendering) return
        when (dynamicProbePhase) {
            0 -> when {
                dynamicProbeStep <= 24 -> {
                    // Triangle ramp over 25 steps. Steps 0..12 rise and 13..24 fall, peaking at
                    // step 12. For example, step 18 gives phase 6 and progress 6 / 12 * 0.45 =
                    // 0.225.
                    val phase = if (dynamicProbeStep <= 12) dynamicProbeStep else 24 - dynamicProbeStep
                    val progress = phase / 12f * 0.45f
                    submitPresentationFrame(
                        CartridgePresentationCalculator.frame(
                            specs = dynamicProbeSpecs,
                            selectedIndex = 1,
                            progressInOut = progress,
                            progressOutSpring = if (dynamicProbeStep <= 12) 0.8f else -0.8f,
                            selectedTapPulse = 0f,
                            consoleConnected = false,
                        ),
                    )
                    dynamicProbeStep += 1
                    // The next stage only runs after this frame has been rendered.
                    dynamicProbeAwaitingFrame = true
                }
                else -> {
                    logDynamicProbeDelta("transform")
                    logDynamicProbeFrameTiming()
                    // Index 1 is replaced, so the probe specs must hold at least two cartridges.
                    val cartridges = dynamicProbeSpecs.toMutableList()
                    cartridges[1] = cartridges[1].copy(
                        translucentColor = Color.rgb(220, 183, 48),
                        shellMaterial = CartridgeShellMaterial.FROSTED_TRANSLUCENT,
                    )
                    dynamicProbeSpecs = cartridges
                    // The counters are re-baselined after logging, so each logged delta covers
                    // only the stage that follows.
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
                    translucentColor = Color.rgb(190, 62, 52),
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
                // Phase 4 removes the first prototype game. Phase 5 adds it back at the end of the
                // list, not at its old position.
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
                // This rebuilds the full prototype list with the gold frosted shell at index 1,
                // matching the state set after the transform stage.
                val cartridges = PROTOTYPE_SPECS.toMutableList()
                cartridges[1] = cartridges[1].copy(
                    translucentColor = Color.rgb(220, 183, 48),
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
                // Final invariants after all stages: three physical slots, each with a distinct
                // render slot id, and the asset cache within the foreground preload limit.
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

    private fun submitDynamicProbeFrame(selectedIndex: Int) {
        submitPresentationFrame(
            CartridgePresentationCalculator.frame(
                specs = dynamicProbeSpecs,
                selectedIndex = selectedIndex,
                progressInOut = 0f,
                progressOutSpring = 0f,
                selectedTapPulse = 0f,
                consoleConnected = false,
            ),
        )
    }

    private fun resetDynamicProbeBaseline() {
        // This snapshots the running counters that logDynamicProbeDelta subtracts from.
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
        // Maps each observed slot count to the number of frames that had it.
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

    private companion object {
        const val PROTOTYPE_TAG = "PocketLink3DPhase2"
    }
}
