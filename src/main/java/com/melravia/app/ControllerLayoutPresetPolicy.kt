/*
 * Turns a layout choice into a touch profile. It clamps out-of-range choices to 0 or 2, then
 * adjusts the orientation's default cluster positions and menu inset.
 */
package com.melravia.app

object ControllerLayoutPresetPolicy {
    /** 0 keeps the default, 1 mirrors the d-pad and action clusters, and 2 draws them toward each other. */
    fun profile(choice: Int, landscape: Boolean): TouchLayoutProfile {
        val base = if (landscape) TouchLayoutProfile.landscapeDefault() else TouchLayoutProfile.portraitDefault()
        return when (choice.coerceIn(0, 2)) {
            0 -> base
            1 -> base.copy(
                dpadX = 1f - base.dpadX,
                actionX = 1f - base.actionX,
                menuInset = if (landscape) 0.9f else 0.53f,
            )
            else -> {
                // Moves each cluster 14% of their horizontal distance toward the other. For
                // example, dpadX 0.1 and actionX 0.9 become 0.212 and 0.788.
                val shift = (base.actionX - base.dpadX) * 0.14f
                base.copy(
                    dpadX = base.dpadX + shift,
                    actionX = base.actionX - shift,
                    menuInset = if (landscape) 0.08f else 0.4f,
                )
            }
        }
    }
}
