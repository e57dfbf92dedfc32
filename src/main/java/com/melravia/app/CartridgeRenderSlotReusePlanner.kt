/*
 * Assigns each presented slot of the next frame a physical render slot: first one already loaded
 * with the same game id and model asset, otherwise a leftover slot in list order. It also reports
 * slots newly activated and slots to repackage because they were activated or their cover or shell
 * differs.
 */
package com.melravia.app

/**
 * Maps the next frame's presentation slots onto physical render slots, reusing
 * slots that already hold the same game model.
 */
internal object CartridgeRenderSlotReusePlanner {
    fun plan(
        current: List<CartridgeRenderSlotState>,
        next: CartridgePresentationFrame,
    ): CartridgeRenderSlotPlan {
        require(current.map { it.renderSlotId }.distinct().size == current.size) {
            "Physical render slot ids must be unique"
        }
        // Each presented slot consumes at most one physical slot, so this guarantees enough
        // leftovers for every missing one.
        require(current.size >= next.slots.size) {
            "A frame cannot use more presentation slots than physical render slots"
        }

        val available = current.toMutableList()
        val assignments = ArrayList<CartridgeRenderSlotAssignment>()
        val missing = ArrayList<CartridgePresentedSlot>()

        for (slot in next.slots) {
            val reusable = available.firstOrNull {
                it.renderSpec.gameId == slot.renderSpec.gameId &&
                    it.renderSpec.modelAsset == slot.renderSpec.modelAsset
            }
            if (reusable == null) {
                missing += slot
            } else {
                assignments += CartridgeRenderSlotAssignment(slot.slot, reusable.renderSlotId, slot)
                available.remove(reusable)
            }
        }

        val activated = LinkedHashSet<Int>()
        // Example: current ids 1(A), 2(B), 3(C) and next shows B then D; B reuses 2, D zips with
        // 1, so activated is {1} and 3 stays idle.
        missing.zip(available).forEach { (slot, physical) ->
            activated += physical.renderSlotId
            assignments += CartridgeRenderSlotAssignment(slot.slot, physical.renderSlotId, slot)
        }

        val currentById = current.associateBy { it.renderSlotId }
        val repackage = LinkedHashSet<Int>()
        assignments.forEach { assignment ->
            val old = currentById.getValue(assignment.renderSlotId).renderSpec
            val next = assignment.presented.renderSpec
            val appearanceChanged = old.coverAsset != next.coverAsset ||
                old.coverFilePath != next.coverFilePath ||
                old.coverRevision != next.coverRevision ||
                old.shellColor != next.shellColor ||
                old.shellMaterial != next.shellMaterial
            // Reused slots are repackaged only when cover or shell fields differ, since their game
            // and model already matched.
            if (assignment.renderSlotId in activated || appearanceChanged) {
                repackage += assignment.renderSlotId
            }
        }

        return CartridgeRenderSlotPlan(
            assignments.sortedBy { it.presentationSlot.ordinal },
            activated,
            repackage,
        )
    }
}
