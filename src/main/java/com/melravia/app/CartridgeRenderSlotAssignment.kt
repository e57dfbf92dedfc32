/*
 * Ties a presentation slot to a numeric render slot id and its presented state.
 */
package com.melravia.app

data class CartridgeRenderSlotAssignment(
    val presentationSlot: CartridgePresentationSlot,
    val renderSlotId: Int,
    val presented: CartridgePresentedSlot
)
