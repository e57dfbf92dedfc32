/*
 * Decides which desired specs still need loading. An unchanged desired list schedules nothing with
 * changed false; otherwise specs whose game id and model asset pair is not cached are kept in
 * desired order.
 */
package com.melravia.app

object CartridgeAssetPreloadScheduler {
    fun schedule(
        desiredCandidates: List<CartridgeRenderSpec>,
        previousDesiredCandidates: List<CartridgeRenderSpec>,
        cachedCandidates: Collection<CartridgeRenderSpec>,
    ): CartridgeAssetPreloadSchedule {
        if (desiredCandidates == previousDesiredCandidates) {
            return CartridgeAssetPreloadSchedule(desiredCandidates, emptyList(), changed = false)
        }
        // Matching on the pair means a cached older model under the same game id still counts as
        // missing.
        val cachedKeys = cachedCandidates
            .mapTo(linkedSetOf()) { it.gameId to it.modelAsset }
        val candidatesToLoad = desiredCandidates.filter {
            (it.gameId to it.modelAsset) !in cachedKeys
        }
        return CartridgeAssetPreloadSchedule(
            desiredCandidates = desiredCandidates,
            candidatesToLoad = candidatesToLoad,
            changed = true,
        )
    }
}
