/*
 * Tags preload requests with a generation counter so results of superseded or stopped work can be
 * rejected. begin stamps candidates with a new generation, invalidate bumps it so outstanding
 * requests go stale, and stop bumps it and closes the gate for good, after which begin throws.
 * disposition checks a request in a fixed order: stopped, stale, game gone, spec changed, already
 * active, already cached.
 */
package com.melravia.app

class CartridgeAssetPreloadGenerationGate {
    private var generation = 0L
    private var acceptingResults = true

    fun begin(candidates: List<CartridgeRenderSpec>): List<CartridgeAssetPreloadRequest> {
        check(acceptingResults) { "A stopped preload host cannot begin new work" }
        generation += 1L
        return candidates.map { CartridgeAssetPreloadRequest(generation, it) }
    }

    fun invalidate() {
        // After stop the counter stays fixed; stop already made every earlier request stale.
        if (acceptingResults) generation += 1L
    }

    fun stop() {
        acceptingResults = false
        generation += 1L
    }

    fun disposition(
        request: CartridgeAssetPreloadRequest,
        currentGames: Map<String, CartridgeRenderSpec>,
        activeGameIds: Set<String>,
        cachedGameIds: Set<String>,
    ): CartridgeAssetPreloadDisposition = when {
        !acceptingResults -> CartridgeAssetPreloadDisposition.HOST_STOPPED
        request.generation != generation -> CartridgeAssetPreloadDisposition.STALE_GENERATION
        currentGames[request.renderSpec.gameId] == null ->
            CartridgeAssetPreloadDisposition.GAME_REMOVED

        // Compares against the current spec for that id, so a request for an older spec of the
        // same game is rejected.
        currentGames[request.renderSpec.gameId] != request.renderSpec ->
            CartridgeAssetPreloadDisposition.SPEC_CHANGED

        request.renderSpec.gameId in activeGameIds ->
            CartridgeAssetPreloadDisposition.ALREADY_ACTIVE

        request.renderSpec.gameId in cachedGameIds ->
            CartridgeAssetPreloadDisposition.ALREADY_CACHED

        else -> CartridgeAssetPreloadDisposition.ACCEPT
    }
}
