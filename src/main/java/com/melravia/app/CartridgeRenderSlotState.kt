package com.melravia.app

/**
 * Tracks the assets actually loaded in a reusable physical render slot.
 */
internal data class CartridgeRenderSlotState(
    val renderSlotId: Int,
    val renderSpec: CartridgeRenderSpec,
)
