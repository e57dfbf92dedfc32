/*
 * Attaches an optional first stable frame time, which cannot be earlier than the lease start, to a
 * runtime lease.
 */
package com.melravia.app

data class CoreRuntimeRecoveryMarker(
    val lease: CoreRuntimeLease,
    val firstStableFrameAt: Long? = null,
) {
    init {
        require(firstStableFrameAt == null || firstStableFrameAt >= lease.startedAt)
    }
}
