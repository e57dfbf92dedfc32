/*
 * Defines the manual save slot range as 1 through 2, so COUNT is 2.
 */
package com.melravia.app

object ManualSaveSlotPolicy {
    const val FIRST_SLOT = 1
    const val LAST_SLOT = 2
    const val COUNT = LAST_SLOT - FIRST_SLOT + 1
    val slots = FIRST_SLOT..LAST_SLOT

    fun isValid(slot: Int): Boolean = slot > 0
}
