/*
 * Turns the slot policy into a function that says whether a slot number is valid.
 */
package com.melravia.app

internal class ManualSlotValidator(
    private val policy: ManualSaveSlotPolicy,
) : (Int) -> Boolean {
    override fun invoke(slot: Int): Boolean = policy.isValid(slot)
}
