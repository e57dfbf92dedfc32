/*
 * Allows persisting only when the transition started, drew its first frame, and neither aborted
 * nor failed.
 */
package com.melravia.app

internal object GameTransitionPolicy {
    fun mayPersist(started: Boolean, firstFrame: Boolean, aborted: Boolean, failed: Boolean): Boolean =
        started && firstFrame && !aborted && !failed
}
