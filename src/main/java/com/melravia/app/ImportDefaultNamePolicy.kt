/*
 * Copies import-derived titles onto an existing entry and keeps a name suggestion only when no
 * title override is set.
 */
package com.melravia.app

object ImportDefaultNamePolicy {
    fun apply(current: GameEntry, prepared: GameEntry) = current.copy(
        sourceTitle = prepared.sourceTitle,
        importDefaultTitle = prepared.importDefaultTitle,
        nameSuggestion = if (current.titleOverride == null) prepared.nameSuggestion else null,
    )
}
