/*
 * Decides whether a failure requires a freeze, which is true only for the two rollback-failure
 * codes.
 */
package com.melravia.app

internal object StateFailureSafety {
    fun requiresFreeze(failure: AppFailure): Boolean =
        failure.code == "STATE_ROLLBACK_FAILED" ||
            failure.code == "PROTECTION_ROLLBACK_FAILED"
}
