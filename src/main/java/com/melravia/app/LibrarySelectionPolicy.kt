/*
 * Picks the starting list index: the selected game if it is listed, else the last played game,
 * else 0.
 */
package com.melravia.app

object LibrarySelectionPolicy {
    fun initialIndex(
        gameIds: List<String>,
        lastPlayedGameId: String?,
        selectedGameId: String? = null,
    ): Int {
        selectedGameId?.let { selectedId ->
            val selectedIndex = gameIds.indexOf(selectedId)
            if (selectedIndex >= 0) {
                return selectedIndex
            }
        }
        // An empty gameIds still yields 0.
        return lastPlayedGameId
            ?.let(gameIds::indexOf)
            ?.takeIf { it >= 0 }
            ?: 0
    }
}
