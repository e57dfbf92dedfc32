/*
 * Phases of an orientation switch, advanced by OrientationSwitchCoordinator's synchronized
 * methods.
 */
package com.melravia.app

enum class OrientationSwitchPhase {
    IDLE,
    PREPARED,
    SWITCHING,
    COMMITTED,
    ROLLING_BACK,
    ROLLED_BACK,
    FAILED,
}
