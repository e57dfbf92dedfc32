/*
 * Memoizes the preload planner for a fixed limit, rerunning it only when the game list instance,
 * wrapped selection, direction sign or active id set differs from the last call. Otherwise the
 * stored list is returned unchanged, and reset forces the next call to recompute.
 */
package com.melravia.app

/** Recomputes continuation work only when its inputs can actually change the result. */
class CartridgeAssetPreloadWindow(private val limit: Int) {
    private var source: List<CartridgeRenderSpec>? = null
    private var selection = 0
    private var direction = 1
    private var active: Set<String> = emptySet()
    private var desired: List<CartridgeRenderSpec> = emptyList()

    fun candidates(
        games: List<CartridgeRenderSpec>,
        activeGameIds: Set<String>,
        selectedIndex: Int,
        motionDirection: Int,
    ): List<CartridgeRenderSpec> {
        // mod keeps the index non-negative, e.g. -1 with 5 games becomes 4, so equivalent
        // selections compare equal.
        val normalizedSelection = if (games.isEmpty()) 0 else selectedIndex.mod(games.size)
        val normalizedDirection = if (motionDirection < 0) -1 else 1
        // The list is compared by identity, so an equal but new list instance still triggers a
        // recompute.
        if (
            source !== games ||
            selection != normalizedSelection ||
            direction != normalizedDirection ||
            active != activeGameIds
        ) {
            desired = CartridgeAssetPreloadPlanner.candidates(
                games = games,
                activeGameIds = activeGameIds,
                selectedIndex = normalizedSelection,
                motionDirection = normalizedDirection,
                limit = limit,
            )
            source = games
            selection = normalizedSelection
            direction = normalizedDirection
            // Copies the set so later changes to the caller's set cannot make the stored one
            // match.
            active = activeGameIds.toSet()
        }
        return desired
    }

    fun reset() {
        source = null
        active = emptySet()
        desired = emptyList()
    }
}
