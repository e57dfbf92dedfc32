/*
 * Finds the selected entry by id. In recovery mode only removed entries are searched; otherwise
 * active entries come first, then removed ones. A null id selects nothing.
 */
package com.melravia.app.ui

import com.melravia.app.SaveManagementModel

internal object SaveManagementSelection {
    fun entry(
        id: String?,
        recovery: Boolean,
        active: List<SaveManagementModel.Entry>,
        removed: List<SaveManagementModel.Entry>,
    ): SaveManagementModel.Entry? {
        if (id == null) return null
        if (recovery) return removed.firstOrNull { it.id == id }
        return active.firstOrNull { it.id == id } ?: removed.firstOrNull { it.id == id }
    }
}
