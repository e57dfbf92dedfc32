/*
 * One slot's index, save timestamp and occupancy, as read by SaveSelectionPolicy.
 */
package com.melravia.app

data class SaveSlotAvailability(val slot: Int, val timestamp: Long, val occupied: Boolean)
