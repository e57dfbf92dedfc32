/*
 * Keeps the latest candidate per room id plus the chosen room's id under one lock, returning
 * sorted copies after each change.
 */
package com.melravia.app

class LanRoomDirectory {
    /**
     * Keyed by room id, so a re-announced room replaces its older entry.
     */
    private val rooms = linkedMapOf<String, LanRoomCandidate>()

    var selectedRoomId: String? = null
        private set

    @Synchronized
    fun upsert(candidate: LanRoomCandidate): List<LanRoomCandidate> {
        rooms[candidate.roomId] = candidate
        return snapshot()
    }

    @Synchronized
    fun remove(roomId: String): List<LanRoomCandidate> {
        rooms.remove(roomId)
        // Keeps selectedRoomId pointing only at rooms still in the map.
        if (selectedRoomId == roomId) selectedRoomId = null
        return snapshot()
    }

    @Synchronized
    fun select(roomId: String): LanRoomCandidate {
        val selected = requireNotNull(rooms[roomId]) { "Room is no longer available" }
        selectedRoomId = roomId
        return selected
    }

    @Synchronized
    fun snapshot(): List<LanRoomCandidate> = rooms.values
        .sortedWith(compareByDescending<LanRoomCandidate> { it.lastSeenAt }.thenBy { it.displayName })
}
