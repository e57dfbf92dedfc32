/*
 * Persists the chosen snapshot position (1 to 3) durably, falling back to 1 when the stored value
 * is absent or out of range.
 */
package com.melravia.app

import java.io.File

class ManualSnapshotSelectionStore(directory: File, phase: (String) -> Unit = {}) {
    private val store = DurableStateStore(File(directory, "snapshot-position"), phase = phase)
    var current = store.snapshot()["position"]?.toIntOrNull()
        ?.takeIf { it in 1..3 }
        ?: 1
        private set

    @Synchronized
    fun select(position: Int) {
        require(position in 1..3)
        // The value is written durably first, so if the transaction throws, current keeps its old
        // value.
        store.transaction { it["position"] = position.toString() }
        current = position
    }
}
