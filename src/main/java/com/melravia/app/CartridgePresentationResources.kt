/*
 * Helpers over frames. `unchanged` compares render specs per slot and ignores transforms.
 * `blendOrder` returns a slot's zero-based draw position, ordered by ascending depth.
 */
package com.melravia.app

internal object CartridgePresentationResources {
    fun unchanged(
        previous: CartridgePresentationFrame,
        next: CartridgePresentationFrame
    ): Boolean {
        if (previous.slots.size != next.slots.size) return false
        return next.slots.all { slot ->
            previous.slots.firstOrNull { it.slot == slot.slot }?.renderSpec ==
                slot.renderSpec
        }
    }

    fun blendOrder(
        frame: CartridgePresentationFrame,
        presented: CartridgePresentedSlot
    ): Int = frame.slots.count { other ->
        val depthOrder = other.transform.depth
            .compareTo(presented.transform.depth)
        // Example: with depths 3, 1 and 1 for LEFT, CENTER and RIGHT, CENTER gets 0, RIGHT gets 1
        // and LEFT gets 2.
        depthOrder < 0 ||
            (depthOrder == 0 && other.slot.ordinal < presented.slot.ordinal)
    }
}
