/*
 * Chooses the save index to continue from: 0 is the autosave, others are occupied manual slots
 * passing ManualSaveSlotPolicy.isValid, and 0 is the fallback when nothing qualifies.
 */
package com.melravia.app

object SaveSelectionPolicy {
    fun preferredContinueIndex(
        requestedIndex: Int,
        autoAvailable: Boolean,
        manualSlots: List<SaveSlotAvailability>,
    ): Int {
        val occupied = manualSlots.filter { ManualSaveSlotPolicy.isValid(it.slot) && it.occupied }
        if (requestedIndex == 0 && autoAvailable) return 0
        // An occupied requested slot beats the autosave.
        if (occupied.any { it.slot == requestedIndex }) return requestedIndex
        if (autoAvailable) return 0
        // Newest manual save wins; ties go to the higher slot.
        return occupied.maxWithOrNull(compareBy<SaveSlotAvailability> { it.timestamp }.thenBy { it.slot })?.slot
            ?: 0
    }
}
