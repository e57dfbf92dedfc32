/*
 * Holds one freeze state for save writes and issues permits stamped with its current generation. A
 * writer calls begin for a permit, then canCommit before committing. Every freeze or unfreeze
 * bumps the generation, so permits issued earlier can no longer commit. All state access is
 * synchronized on the guard.
 */
package com.melravia.app

class SaveWriteGuard {
    var snapshot = SaveWriteFreezeSnapshot(frozen = false, generation = 0L)
        private set

    @Synchronized
    fun freeze(reasonCode: String): SaveWriteFreezeSnapshot {
        require(reasonCode.matches(Regex("[A-Z][A-Z0-9_]{0,95}")))
        val current = snapshot
        // Re-freezing with the same reason keeps the generation, so recovery permits already
        // issued stay valid.
        if (current.frozen && current.reasonCode == reasonCode) return current
        snapshot = SaveWriteFreezeSnapshot(
            frozen = true,
            generation = nextGeneration(current.generation),
            reasonCode = reasonCode
        )
        return snapshot
    }

    @Synchronized
    fun begin(operation: SaveWriteOperation): SaveWritePermit? {
        val recovery = operation == SaveWriteOperation.RESTORE_AUTOMATIC_BACKUP
        // While frozen, only RESTORE_AUTOMATIC_BACKUP gets a permit; others get null.
        if (snapshot.frozen && !recovery) return null
        return SaveWritePermit(
            generation = snapshot.generation,
            operation = operation,
            recovery = recovery
        )
    }

    @Synchronized
    fun canCommit(permit: SaveWritePermit): Boolean =
        permit.generation == snapshot.generation && (!snapshot.frozen || permit.recovery)

    @Synchronized
    fun completeRecovery(
        permit: SaveWritePermit,
        recoverySuccessful: Boolean,
        unsafeUndoCleared: Boolean
    ): SaveWriteFreezeSnapshot {
        // Unfreezes only if all five conditions hold; otherwise the state is returned unchanged,
        // still frozen.
        if (recoverySuccessful && unsafeUndoCleared && permit.recovery &&
            permit.generation == snapshot.generation && snapshot.frozen
        ) {
            snapshot = SaveWriteFreezeSnapshot(
                frozen = false,
                generation = nextGeneration(snapshot.generation),
                reasonCode = null
            )
        }
        return snapshot
    }

    private fun nextGeneration(current: Long): Long {
        require(current < Long.MAX_VALUE) { "Save write generation exhausted" }
        return current + 1L
    }
}
