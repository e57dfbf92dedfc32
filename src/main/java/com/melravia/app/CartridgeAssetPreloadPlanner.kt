package com.melravia.app

object CartridgeAssetPreloadPlanner {
    fun candidates(
        games: List<CartridgeRenderSpec>,
        activeGameIds: Set<String>,
        selectedIndex: Int,
        motionDirection: Int,
        limit: Int,
    ): List<CartridgeRenderSpec> {
        if (games.isEmpty() || limit <= 0) return emptyList()
        val selected = selectedIndex.wrap(games.size)
        val direction = if (motionDirection < 0) -1 else 1
        // Seeded with active ids so active games are skipped. Games already offered are also
        // skipped when wrapping revisits them in short lists.
        val disposable = activeGameIds.toMutableSet()
        val candidates = ArrayList<CartridgeRenderSpec>(minOf(limit, games.size))

        fun offer(index: Int) {
            val spec = games[index.wrap(games.size)]
            if (disposable.add(spec.gameId)) {
                candidates.add(spec)
            }
        }

        // Current cached neighbours are protected.  The first outward continuation follows the
        // user's live direction, then the opposite side, then one additional hop for each side.
        for (distance in 2 until games.size) {
            offer(selected + (direction * distance))
            if (candidates.size == limit) return candidates
            offer(selected - (direction * distance))
            if (candidates.size == limit) return candidates
        }
        return candidates
    }

    /**
     * Works for negative input: -3 wraps to 2 with size 5.
     */
    private fun Int.wrap(size: Int): Int = ((this % size) + size) % size
}
