/*
 * Holds one skin element's inputs, frames, placement and mask shape.
 */
package com.melravia.app

data class DeltaSkinItem(
    val inputs: DeltaSkinInputs,
    val frame: DeltaSkinRect,
    val extendedFrame: DeltaSkinRect,
    val placement: DeltaSkinPlacement,
    val mask: DeltaSkinMask
)
