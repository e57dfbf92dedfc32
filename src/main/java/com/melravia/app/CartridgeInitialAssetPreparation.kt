package com.melravia.app

/** Tracks a single off-thread read of the initial cartridge assets. */
internal class CartridgeInitialAssetPreparation {
    /**
     * Bumped by invalidate, so a read begun earlier can no longer complete.
     */
    private var generation = 0
    private var reading = false
    private var prepared: CartridgeInitialAssets? = null
    var failure: Throwable? = null
        private set

    /** Returns the generation of a new read, or null while a read runs or a result or failure is held. */
    fun begin(): Int? {
        // take clears only the result, so a held failure blocks new reads until invalidate.
        if (reading || prepared != null || failure != null) return null
        reading = true
        return ++generation
    }

    fun complete(request: Int, result: Result<CartridgeInitialAssets>): Boolean {
        // Stale generations and reads already finished or invalidated are ignored.
        if (request != generation || !reading) return false
        reading = false
        result.fold({ prepared = it }, { failure = it })
        return true
    }

    fun take(): CartridgeInitialAssets? = prepared.also { prepared = null }

    fun invalidate() {
        generation++
        reading = false
        prepared = null
        failure = null
    }
}
