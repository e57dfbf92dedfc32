/*
 * Tracks which exportable entries are chosen. It keeps non-removed entries that are not SAV_COPY,
 * optionally only one game's, deduplicated by id, with all of them selected at first; toggles then
 * flip membership.
 */
package com.melravia.app

internal class SaveExportSelection(entries: List<SaveManagementModel.Entry>, game: String? = null) {
    companion object {
        fun eligible(entry: SaveManagementModel.Entry) = entry.removedAt == null && entry.kind != SaveManagementModel.Kind.SAV_COPY

        fun singleFile(items: List<SaveManagementModel.Entry>): Boolean {
            val entry = items.singleOrNull() ?: return false
            if (!eligible(entry) || entry.kind != SaveManagementModel.Kind.SAV || entry.issue.isNotBlank()) return false
            if (entry.size !in 0..Int.MAX_VALUE.toLong()) return false
            val size = entry.size.toInt()
            // A lone SAV entry without an issue qualifies only when rawSize returns its size
            // unchanged, meaning the size is already a raw image size.
            return GbaSaveImage.rawSize(size) == size
        }
    }

    val entries = entries.filter { eligible(it) }.filter { game == null || it.game == game }.distinctBy(SaveManagementModel.Entry::id)
    private val selected = LinkedHashSet(this.entries.map(SaveManagementModel.Entry::id))
    val ids get() = selected.toSet()
    val items get() = entries.filter { it.id in selected }
    val allSelected get() = entries.isNotEmpty() && selected.size == entries.size

    fun toggle(id: String) {
        // An unknown id throws IllegalArgumentException.
        require(entries.any { it.id == id })
        if (!selected.remove(id)) selected.add(id)
    }

    fun toggleAll() {
        // If any entry is unselected this selects all; only a full selection is cleared.
        if (allSelected) selected.clear() else selected.addAll(entries.map(SaveManagementModel.Entry::id))
    }
}
