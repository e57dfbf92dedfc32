/*
 * Restores backup sources into the save model game by game, reporting whether every game finished
 * cleanly and whether anything ended up restored. Each game's sources are filtered, staged through
 * a SaveManagementFlow and then executed, with protect called first when that game already has
 * entries.
 */
package com.melravia.app

import com.melravia.app.ui.SaveManagementFlow

internal object BackupRestoreFlow {
    data class Outcome(val complete: Boolean, val restoredAny: Boolean)

    inline fun restore(
        model: SaveManagementModel, sources: List<SaveManagementModel.Source>,
        protect: (String) -> Unit,
    ): Outcome {
        /**
         * An empty list is reported as incomplete rather than trivially complete.
         */
        if (sources.isEmpty()) return Outcome(complete = false, restoredAny = false)
        var complete = true
        var restored = false
        sources.groupBy { it.entry.game }.forEach { (gameId, gameSources) ->
            // Valid backups that already match a current entry need no restore.
            val usable = gameSources.filterNot { source ->
                val backup = source.entry
                source.problem.isEmpty() && backup.issue.isEmpty() && backup.removedAt == null &&
                    backup.content.isNotBlank() && model.entries(gameId).any { current ->
                    current.issue.isEmpty() && current.destination == backup.destination &&
                        current.content == backup.content && current.originContent == backup.originContent
                }
            }
            // Skipped backups already match current data, so they count as restored.
            if (usable.size < gameSources.size) restored = true
            if (usable.isEmpty()) return@forEach
            val flow = SaveManagementFlow(model)
            flow.open(usable)
            val baseBatch = flow.batch()
            // When there are issues, the flow is reopened without app entries, yet the game still
            // counts as incomplete.
            if (baseBatch.issues.isNotEmpty()) flow.open(usable.filterNot { it.entry.app })
            val ready = flow.batch().ready
            val ok = when {
                ready.problems.isNotEmpty() -> false
                ready.selected.isEmpty() -> baseBatch.issues.isEmpty()
                else -> runCatching {
                    // A throw from protect or execute fails only this game, and later games still
                    // run.
                    if (model.entries(gameId).isNotEmpty()) protect(gameId)
                    model.execute(ready).ok
                }.getOrDefault(false)
            }
            restored = restored || ok
            complete = complete && ok && baseBatch.issues.isEmpty()
        }
        return Outcome(complete, restored)
    }
}
