/*
 * Five batch phases, with ordinals following declaration order from RECEIVING (0) to FINISHED (4).
 */
package com.melravia.app

enum class LocalCoverPhase {
    RECEIVING,
    MATCHING,
    PAIRING,
    SAVING,
    FINISHED
}
