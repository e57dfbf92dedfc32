/*
 * Result of LanNetpacketWire.queueDecision for a payload offered to the send queue.
 */
package com.melravia.app

enum class LanNetpacketQueueDecision {
    ENQUEUE,
    DROP_UNRELIABLE,
    FAIL_RELIABLE
}
