/*
 * Holds settings navigation state: the current page, the saves list query and scroll position, the
 * chosen game, and whether its save detail is open. select saves the outgoing page's scroll
 * offset, clamped to zero or more. It then returns the incoming page's remembered offset, or 0 on
 * a first visit.
 */
package com.melravia.app.ui

import kotlin.ranges.coerceAtLeast

internal class SettingsNavigation(
    initial: String? = null,
    var gameId: String? = null,
) {
    var destination: SettingsDestination = SettingsDestination.restore(initial)
        private set
    var saveQuery = ""
    var saveListPosition = 0
    var saveListTop = 0
    var savesOnly = false
    var saveDetail = false
    private val offsets = LinkedHashMap<SettingsDestination, Int>()

    fun openSave(id: String) {
        gameId = id
        saveDetail = true
    }

    fun backToGames() {
        saveDetail = false
    }

    fun select(next: SettingsDestination, currentOffset: Int): Int {
        offsets[destination] = currentOffset.coerceAtLeast(0)
        destination = next
        return offsets[next] ?: 0
    }

    fun remember(offset: Int) {
        offsets[destination] = offset.coerceAtLeast(0)
    }

    fun offset(): Int = offsets[destination] ?: 0

    fun captureGameId(): String? = gameId
}
