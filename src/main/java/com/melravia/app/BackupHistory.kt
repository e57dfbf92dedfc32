/*
 * Helpers that group backup records by day and choose a display name for a set of save entries.
 */
package com.melravia.app

internal object BackupHistory {
    /**
     * Sorted newest first, then grouped by day in that order, keeping at most five days.
     */
    fun days(records: List<BackupFolderStore.Record>) =
        records.sortedByDescending { it.time }.groupBy { it.day }.values.take(5)

    fun active(entries: List<SaveManagementModel.Entry>) = entries.filter { it.removedAt == null }

    fun name(entries: List<SaveManagementModel.Entry>, games: List<SaveManagementModel.Game>): String {
        val first = entries.first()
        val hash = first.romHash
        // A ROM hash match counts only if exactly one game has that hash, compared
        // case-insensitively. `first()` throws on an empty list.
        val game = games.singleOrNull { !hash.isNullOrBlank() && it.romHash.equals(hash, true) }
            ?: games.firstOrNull { it.id == first.game }
        return game?.name ?: first.gameName?.takeIf { it.isNotBlank() } ?: first.game
    }
}
