/*
 * Slot assignments, plus the render slot ids that need rebinding or rerendering.
 */
package com.melravia.app

data class CartridgeRenderSlotPlan(
    val assignments: List<CartridgeRenderSlotAssignment>,
    val rebindRenderSlotIds: Set<Int>,
    val rerenderRenderSlotIds: Set<Int>
)
