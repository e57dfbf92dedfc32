/*
 * Says which resources to drop on background sleep; both policy levels always keep the swap chain
 * and engine.
 */
package com.melravia.app

data class CartridgeRenderHostSleepPlan(
    val releasePreloadedAssets: Boolean,
    val releaseActiveAssets: Boolean,
    val releaseRenderTargets: Boolean,
    val releaseSwapChain: Boolean,
    val releaseEngine: Boolean
)
