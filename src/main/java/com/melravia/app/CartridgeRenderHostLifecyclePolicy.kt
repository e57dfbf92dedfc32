package com.melravia.app

/**
 * Pure policy for the shared render host.  A game launch only quiesces the
 * host and keeps the engine, while returning to the library resumes it;
 * a released host has to be recreated instead.
 */
object CartridgeRenderHostLifecyclePolicy {
    /**
     * Trim levels below this never release the host; the check uses >=, so this level itself
     * qualifies.
     */
    private const val BACKGROUND_TRIM_LEVEL = 40

    fun transition(
        current: CartridgeRenderHostMode,
        event: CartridgeRenderHostEvent
    ): CartridgeRenderHostDecision = when (event) {
        // From RELEASED, a launch keeps the host released with no engine and asks for no
        // recreation; that is left to LIBRARY_RETURN.
        CartridgeRenderHostEvent.GAME_LAUNCH -> CartridgeRenderHostDecision(
            mode = if (current == CartridgeRenderHostMode.RELEASED) {
                CartridgeRenderHostMode.RELEASED
            } else {
                CartridgeRenderHostMode.QUIESCENT_RETAINED
            },
            scheduleFrames = false,
            allowPreloads = false,
            retainEngine = current != CartridgeRenderHostMode.RELEASED,
            requiresRecreation = false
        )

        // Only this branch sets requiresRecreation: from RELEASED the mode stays RELEASED with no
        // frames or preloads until the host is recreated.
        CartridgeRenderHostEvent.LIBRARY_RETURN -> CartridgeRenderHostDecision(
            mode = if (current == CartridgeRenderHostMode.RELEASED) {
                CartridgeRenderHostMode.RELEASED
            } else {
                CartridgeRenderHostMode.ACTIVE
            },
            scheduleFrames = current != CartridgeRenderHostMode.RELEASED,
            allowPreloads = current != CartridgeRenderHostMode.RELEASED,
            retainEngine = current != CartridgeRenderHostMode.RELEASED,
            requiresRecreation = current == CartridgeRenderHostMode.RELEASED
        )

        // These events release everything whatever the current mode, so even an ACTIVE host drops
        // its engine here.
        CartridgeRenderHostEvent.MEMORY_PRESSURE,
        CartridgeRenderHostEvent.ACTIVITY_DESTROY -> CartridgeRenderHostDecision(
            mode = CartridgeRenderHostMode.RELEASED,
            scheduleFrames = false,
            allowPreloads = false,
            retainEngine = false,
            requiresRecreation = false
        )
    }

    /**
     * Release only when the UI is not visible, the trim level is at least the
     * background level, and a seamless restore is ready.
     */
    fun shouldReleaseForMemoryPressure(
        uiVisible: Boolean,
        trimLevel: Int,
        seamlessRestoreReady: Boolean
    ): Boolean = seamlessRestoreReady &&
        !uiVisible &&
        trimLevel >= BACKGROUND_TRIM_LEVEL

    /** Level 1 only drops preloaded assets; active assets, render targets,
     * the swap chain and the engine are kept.
     */
    fun backgroundLevelOneSleep(): CartridgeRenderHostSleepPlan =
        CartridgeRenderHostSleepPlan(
            releasePreloadedAssets = true,
            releaseActiveAssets = false,
            releaseRenderTargets = false,
            releaseSwapChain = false,
            releaseEngine = false
        )

    /** Level 2 also releases active assets and render targets, but only when
     * retained offscreen frames and asynchronous active-asset restore are
     * both ready; otherwise it falls back to level 1.  The swap chain and the
     * engine are kept.
     */
    fun backgroundLevelTwoSleep(
        retainedOffscreenFramesReady: Boolean,
        asynchronousActiveAssetRestoreReady: Boolean
    ): CartridgeRenderHostSleepPlan {
        // Both flags must be true; if either is false, the level-one plan is returned.
        if (retainedOffscreenFramesReady && asynchronousActiveAssetRestoreReady) {
            return CartridgeRenderHostSleepPlan(
                releasePreloadedAssets = true,
                releaseActiveAssets = true,
                releaseRenderTargets = true,
                releaseSwapChain = false,
                releaseEngine = false
            )
        }
        return backgroundLevelOneSleep()
    }
}
