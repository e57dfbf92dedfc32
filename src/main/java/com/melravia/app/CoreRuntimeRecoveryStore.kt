/*
 * Persists one active-session marker and per-core failure windows in a private SharedPreferences
 * file and applies CoreRuntimeRecoveryPolicy to them. A launch calls arm before the session starts
 * and markStable once a stable frame appears. complete is called when the session ends. If a
 * session ends without complete, the marker is left behind. A later process's
 * consumeInterruptedForLaunch then turns it into a recorded failure and a decision. Every read and
 * write holds the shared LOCK, and the private helpers ending in Locked expect the caller to
 * already hold it.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences

internal class CoreRuntimeRecoveryStore(
    context: Context,
) {
    /**
     * Marker fields live under "active." keys. Each failure window lives under
     * "failure.<buildKey>" keys, so windows for different builds coexist.
     */
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun arm(
        gameId: String,
        core: CoreBuildIdentity,
        now: Long = System.currentTimeMillis(),
    ): CoreRuntimeLease = synchronized(LOCK) {
        val lease = CoreRuntimeLease(
            gameId = gameId,
            core = core,
            ownerProcessId = RuntimeProcessIdentity.id,
            startedAt = now,
        )
        val committed = preferences.edit()
            .putInt(KEY_SCHEMA, SCHEMA_VERSION)
            .putString(KEY_GAME_ID, lease.gameId)
            .putString(KEY_OWNER, lease.ownerProcessId)
            .putLong(KEY_STARTED_AT, lease.startedAt)
            .putString(KEY_CORE_ID, core.coreId)
            .putString(KEY_CORE_VERSION, core.artifactVersion)
            .putString(KEY_CORE_HASH, core.buildSha256)
            .putString(KEY_CORE_ABI, core.abi)
            .putBoolean(KEY_CORE_INSTALLED, core.installed)
            .putInt(KEY_CORE_STATE_SCHEMA, core.stateSchemaVersion)
            .remove(KEY_FIRST_STABLE_AT)
            .commit()
        // Throws IllegalStateException when commit reports failure, so a caller never holds a
        // lease whose marker was not written.
        check(committed) { "Core runtime marker commit failed" }
        lease
    }

    fun markStable(
        lease: CoreRuntimeLease,
        now: Long = System.currentTimeMillis(),
    ) {
        if (now < lease.startedAt) return
        synchronized(LOCK) {
            val marker = readMarkerLocked()
                ?: return@synchronized
            // Only the lease that armed the current marker may stamp it. The bare return leaves
            // markStable, so a marker replaced by a later arm is left untouched.
            if (marker.lease != lease) return
            preferences.edit()
                .putLong(KEY_FIRST_STABLE_AT, now)
                .apply()
        }
    }

    fun consumeInterruptedForLaunch(
        gameId: String,
        core: CoreBuildIdentity,
        now: Long = System.currentTimeMillis(),
        currentProcessId: String = RuntimeProcessIdentity.id,
    ): CoreRuntimeRecoveryDecision = synchronized(LOCK) {
        // With no readable marker there is nothing to consume, so the decision rests only on the
        // stored failure window.
        val marker = readMarkerLocked()
            ?: run {
                val storedFailures = readFailureWindowLocked(core)
                return if (
                    CoreRuntimeRecoveryPolicy.isBlocked(
                        storedFailures,
                        core,
                        now,
                    )
                ) {
                    // isBlocked is true only for a non-null window, so requireNotNull cannot throw
                    // here.
                    CoreRuntimeRecoveryDecision.Blocked(requireNotNull(storedFailures).count)
                } else {
                    CoreRuntimeRecoveryDecision.Proceed
                }
            }
        val interruption = CoreRuntimeRecoveryPolicy.matchingInterruptedMarker(
            marker = marker,
            gameId = gameId,
            core = core,
            currentProcessId = currentProcessId,
            now = now,
        )
        // The marker exists but is not an interruption, for example because it has the wrong game
        // or core, belongs to this process, or is out of age range. Only a marker whose age is out
        // of range is removed. A marker for another game or core stays for a later matching
        // launch.
        if (interruption == null) {
            val stalePrivateMarker =
                now < marker.lease.startedAt ||
                now - marker.lease.startedAt > CoreRuntimeRecoveryPolicy.MARKER_MAX_AGE_MILLIS
            if (stalePrivateMarker) clearMarkerLocked()
            val storedFailures = readFailureWindowLocked(core)
            return if (CoreRuntimeRecoveryPolicy.isBlocked(storedFailures, core, now)) {
                CoreRuntimeRecoveryDecision.Blocked(requireNotNull(storedFailures).count)
            } else {
                CoreRuntimeRecoveryDecision.Proceed
            }
        }

        // The failure is written before the marker is cleared, and that write throws if its commit
        // fails, so the marker survives until the failure is persisted.
        val failures = CoreRuntimeRecoveryPolicy.recordFailure(
            existing = readFailureWindowLocked(core),
            core = core,
            now = now,
        )
        writeFailureWindowLocked(failures)
        // Marker consumption is committed only after every failed-attempt
        // counter write. It is therefore impossible to erase the only evidence
        // of an interruption before updating the loop state.
        clearMarkerLocked()
        CoreRuntimeRecoveryPolicy.decide(interruption, failures)
    }

    /**
     * A normal end removes the failure window for the lease's build key, while an abnormal end
     * adds one failure to it. Both cases clear the marker first, and only when it still belongs to
     * this lease.
     */
    fun complete(
        lease: CoreRuntimeLease,
        completedNormally: Boolean,
        now: Long = System.currentTimeMillis(),
    ) {
        synchronized(LOCK) {
            val marker = readMarkerLocked()
                ?: return@synchronized
            if (marker.lease != lease) return
            clearMarkerLocked()
            if (completedNormally) {
                clearFailureWindowLocked(lease.core)
            } else {
                writeFailureWindowLocked(
                    CoreRuntimeRecoveryPolicy.recordFailure(
                        existing = readFailureWindowLocked(lease.core),
                        core = lease.core,
                        now = now,
                    ),
                )
            }
        }
    }

    /**
     * A schema mismatch or any missing required string makes require or !! throw. runCatching then
     * clears the partial marker and reports none. The hash is the only core field allowed to be
     * null.
     */
    private fun readMarkerLocked(): CoreRuntimeRecoveryMarker? =
        runCatching {
            require(preferences.getInt(KEY_SCHEMA, 0) == SCHEMA_VERSION)
            val coreIdentity = CoreBuildIdentity(
                coreId = preferences.getString(KEY_CORE_ID, null)!!,
                artifactVersion = preferences.getString(KEY_CORE_VERSION, null)!!,
                buildSha256 = preferences.getString(KEY_CORE_HASH, null),
                abi = preferences.getString(KEY_CORE_ABI, null)!!,
                installed = preferences.getBoolean(KEY_CORE_INSTALLED, false),
                stateSchemaVersion = preferences.getInt(KEY_CORE_STATE_SCHEMA, 0),
            )
            // -1 is the sentinel for no stable frame yet, and takeIf turns it into null.
            val firstStable = preferences.getLong(KEY_FIRST_STABLE_AT, -1L)
                .takeIf { it >= 0L }
            CoreRuntimeRecoveryMarker(
                lease = CoreRuntimeLease(
                    gameId = preferences.getString(KEY_GAME_ID, null)!!,
                    core = coreIdentity,
                    ownerProcessId = preferences.getString(KEY_OWNER, null)!!,
                    startedAt = preferences.getLong(KEY_STARTED_AT, -1L),
                ),
                firstStableFrameAt = firstStable,
            )
        }.getOrElse {
            clearMarkerLocked()
            null
        }

    private fun readFailureWindowLocked(
        core: CoreBuildIdentity,
    ): CoreRuntimeFailureWindow? = runCatching {
        val prefix = failurePrefix(core)
        val count = preferences.getInt("$prefix.count", 0)
        // A count of 0 also covers a window that was never written. The window carries the
        // caller's core because keys are looked up only by build key.
        if (count == 0) return null
        CoreRuntimeFailureWindow(
            core = core,
            count = count,
            windowStartedAt = preferences.getLong("$prefix.window", -1L),
            lastFailureAt = preferences.getLong("$prefix.last", -1L),
        )
    }.getOrNull()

    private fun writeFailureWindowLocked(failures: CoreRuntimeFailureWindow) {
        val prefix = failurePrefix(failures.core)
        val committed = preferences.edit()
            .putInt("$prefix.count", failures.count)
            .putLong("$prefix.window", failures.windowStartedAt)
            .putLong("$prefix.last", failures.lastFailureAt)
            .commit()
        // Throws IllegalStateException when the failure window could not be committed.
        check(committed) { "Core runtime failure window commit failed" }
    }

    private fun clearFailureWindowLocked(core: CoreBuildIdentity) {
        val prefix = failurePrefix(core)
        preferences.edit()
            .remove("$prefix.count")
            .remove("$prefix.window")
            .remove("$prefix.last")
            .apply()
    }

    private fun clearMarkerLocked() {
        preferences.edit()
            .remove(KEY_SCHEMA)
            .remove(KEY_GAME_ID)
            .remove(KEY_OWNER)
            .remove(KEY_STARTED_AT)
            .remove(KEY_CORE_ID)
            .remove(KEY_CORE_VERSION)
            .remove(KEY_CORE_HASH)
            .remove(KEY_CORE_ABI)
            .remove(KEY_CORE_INSTALLED)
            .remove(KEY_CORE_STATE_SCHEMA)
            .remove(KEY_FIRST_STABLE_AT)
            .apply()
    }

    private fun failurePrefix(core: CoreBuildIdentity): String =
        "failure.${CoreRuntimeRecoveryPolicy.buildKey(core)}"

    private companion object {
        const val PREFERENCES = "core-runtime-recovery"
        const val SCHEMA_VERSION = 1

        const val KEY_SCHEMA = "active.schema"
        const val KEY_GAME_ID = "active.game"
        const val KEY_OWNER = "active.owner"
        const val KEY_STARTED_AT = "active.started"
        const val KEY_CORE_ID = "active.core.id"
        const val KEY_CORE_VERSION = "active.core.version"
        const val KEY_CORE_HASH = "active.core.hash"
        const val KEY_CORE_ABI = "active.core.abi"
        const val KEY_CORE_INSTALLED = "active.core.installed"
        const val KEY_CORE_STATE_SCHEMA = "active.core.stateSchema"
        const val KEY_FIRST_STABLE_AT = "active.firstStable"

        /**
         * The lock lives in the companion, so every store instance in the process serializes on
         * it. It does not coordinate other processes.
         */
        val LOCK = Any()
    }
}
