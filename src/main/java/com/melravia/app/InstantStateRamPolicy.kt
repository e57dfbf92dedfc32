package com.melravia.app

internal object InstantStateRamPolicy {
    /** Returns true when there is nothing to restore; false when the current RAM is unreadable, the sizes are incompatible or the write fails. */
    fun restore(previous: ByteArray?, readCurrent: () -> ByteArray?, write: (ByteArray) -> Boolean): Boolean {
        if (previous == null) return true
        val current = readCurrent() ?: return false
        // Both sizes must be accepted before preflight runs.
        if (previous.size !in GbaSaveRamCapacityPolicy.acceptedSizes || current.size !in GbaSaveRamCapacityPolicy.acceptedSizes) return false
        if (GbaSaveRamCapacityPolicy.preflight(previous, current.size).compatibility == SaveRamCompatibility.INVALID) return false
        // An exception from adapt or write is reported as a failed restore instead of being
        // thrown.
        return runCatching { write(GbaSaveRamCapacityPolicy.adapt(previous, current.size, current)) }.getOrDefault(false)
    }
}
