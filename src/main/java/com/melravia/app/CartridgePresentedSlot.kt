/*
 * Bundles a presentation slot with the render spec and transform used to show it.
 */
package com.melravia.app

data class CartridgePresentedSlot(
    val slot: CartridgePresentationSlot,
    val renderSpec: CartridgeRenderSpec,
    val transform: CartridgeSlotTransform
)
