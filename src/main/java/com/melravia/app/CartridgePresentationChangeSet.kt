/*
 * Lists which slots need their model rebound, their surface rerendered or their transform
 * recomposed, and reports whether any work exists.
 */
package com.melravia.app

internal data class CartridgePresentationChangeSet(
    val rebindSlots: Set<CartridgePresentationSlot>,
    val rerenderSlots: Set<CartridgePresentationSlot>,
    val recomposeSlots: Set<CartridgePresentationSlot>
) {
    val hasWork: Boolean
        get() = rebindSlots.isNotEmpty() ||
            rerenderSlots.isNotEmpty() ||
            recomposeSlots.isNotEmpty()
}
