/*
 * Finds platform. and game. keys whose value is the removed core id and builds the matching
 * CoreRemovalImpact.
 */
package com.melravia.app

object CoreRemovalImpactPolicy {
    const val MAX_GAME_EXAMPLES = 3

    fun assess(
        entries: Map<String, *>,
        removedCoreId: String,
        gameTitlesBySafeId: Map<String, String>,
    ): CoreRemovalImpact {
        val platforms = entries
            .filterKeys { it.startsWith("platform.") }
            .filterValues { it == removedCoreId }
            .keys
            .map { it.removePrefix("platform.") }
            .sorted()
        val gameKeys = entries
            .filterKeys { it.startsWith("game.") }
            .filterValues { it == removedCoreId }
            .keys
            .sorted()
        // Only the first three sorted game keys become titles, so 5 matches give 3 titles and 2
        // additional. Unmapped ids get a placeholder title.
        return CoreRemovalImpact(
            removedCoreId,
            platforms,
            gameKeys.take(MAX_GAME_EXAMPLES).map {
                gameTitlesBySafeId[it.removePrefix("game.")] ?: "未知游戏"
            },
            (gameKeys.size - MAX_GAME_EXAMPLES).coerceAtLeast(0),
        )
    }
}
