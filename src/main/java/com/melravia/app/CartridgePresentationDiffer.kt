/*
 * Compares two frames slot by slot and sorts the changes into three nested levels of work. A
 * change of game or model triggers all three levels, a change of cover or shell triggers rerender
 * and recompose, and a change of transform alone triggers only recompose. A null previous frame
 * marks every next slot for all three.
 */
package com.melravia.app

internal object CartridgePresentationDiffer {
    fun diff(
        previous: CartridgePresentationFrame?,
        next: CartridgePresentationFrame
    ): CartridgePresentationChangeSet {
        val previousSlots = previous?.slots?.associateBy { it.slot }.orEmpty()
        val nextSlots = next.slots.associateBy { it.slot }
        // The union lets a slot that appears or disappears be handled as well.
        val allSlots = previousSlots.keys + nextSlots.keys
        val rebind = linkedSetOf<CartridgePresentationSlot>()
        val rerender = linkedSetOf<CartridgePresentationSlot>()
        val recompose = linkedSetOf<CartridgePresentationSlot>()

        allSlots.forEach { slot ->
            val before = previousSlots[slot]
            val after = nextSlots[slot]
            // A missing side, or a different game or model, needs a full rebind. The early return
            // skips the finer checks.
            if (
                before == null ||
                after == null ||
                before.renderSpec.gameId != after.renderSpec.gameId ||
                before.renderSpec.modelAsset != after.renderSpec.modelAsset
            ) {
                rebind += slot
                rerender += slot
                recompose += slot
                return@forEach
            }
            // Any change to the cover or shell needs fresh rendering but keeps the bound model.
            if (
                before.renderSpec.coverAsset != after.renderSpec.coverAsset ||
                before.renderSpec.coverFilePath != after.renderSpec.coverFilePath ||
                before.renderSpec.coverRevision != after.renderSpec.coverRevision ||
                before.renderSpec.shellColor != after.renderSpec.shellColor ||
                before.renderSpec.shellMaterial != after.renderSpec.shellMaterial
            ) {
                rerender += slot
                recompose += slot
            }
            // Transforms are compared by data-class equality, so any changed field triggers
            // recompose.
            if (before.transform != after.transform) recompose += slot
        }
        return CartridgePresentationChangeSet(rebind, rerender, recompose)
    }
}
