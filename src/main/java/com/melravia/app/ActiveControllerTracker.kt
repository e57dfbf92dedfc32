/*
 * Tracks one active device id: the first valid intent claims it, and other devices are refused
 * until onRemoved for that id or clear frees the slot.
 */
package com.melravia.app

class ActiveControllerTracker {
    var activeDeviceId: Int? = null
        private set

    fun onValidIntent(deviceId: Int): Boolean {
        require(deviceId >= 0)
        // Example: with 3 active, an intent from 5 returns false.
        return if (activeDeviceId?.equals(deviceId) == true || activeDeviceId == null) {
            activeDeviceId = deviceId
            true
        } else {
            false
        }
    }

    fun onRemoved(deviceId: Int): Boolean =
        if (activeDeviceId?.equals(deviceId) == true) {
            activeDeviceId = null
            true
        } else {
            false
        }

    fun clear() {
        activeDeviceId = null
    }
}
