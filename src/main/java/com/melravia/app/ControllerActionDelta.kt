/*
 * Pairs the sets of pressed and released actions; both default to empty.
 */
package com.melravia.app

data class ControllerActionDelta(
    val pressed: Set<ControllerAction> = emptySet(),
    val released: Set<ControllerAction> = emptySet(),
)
