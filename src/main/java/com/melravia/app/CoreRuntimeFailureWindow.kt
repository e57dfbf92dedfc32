/*
 * Counts one to three runtime failures of a core build, and the window start may not come after
 * the last failure.
 */
package com.melravia.app

data class CoreRuntimeFailureWindow(
    val core: CoreBuildIdentity,
    val count: Int,
    val windowStartedAt: Long,
    val lastFailureAt: Long,
) {
    init {
        require(count in 1..3)
        require(windowStartedAt >= 0 && lastFailureAt >= windowStartedAt)
    }
}
