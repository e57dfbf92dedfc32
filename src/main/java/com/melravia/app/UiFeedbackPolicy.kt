/*
 * Tracks each user action from begin until it yields a feedback decision. begin issues an
 * operation, and reserve and withoutInsertion fix which event it may produce. node consumes the
 * operation when that event arrives in its phase while the app is in the foreground. pause drops
 * all pending operations and advances the generation, so operations issued before it never
 * validate again.
 */
package com.melravia.app

import java.util.concurrent.atomic.AtomicLong

class UiFeedbackPolicy(private val clock: () -> Long) {

    private data class Pending(
        val operation: UiFeedbackOperation,
        var reserved: UiFeedbackEvent? = null
    )

    companion object {
        /**
         * Shared by all policy instances, so default ids stay unique across them.
         */
        private val ids = AtomicLong()
    }
    private var foreground = false
    private var generation = 0L
    private var lastSelection: Long? = null
    private val pending = LinkedHashMap<Long, Pending>()

    fun resume() { foreground = true }

    fun pause() {
        foreground = false
        // Bumping the generation invalidates every operation handed out before the pause.
        generation++
        pending.clear()
        lastSelection = null
    }

    fun begin(origin: UiFeedbackOrigin, cardId: String? = null, id: Long = ids.incrementAndGet()): UiFeedbackOperation? {
        if (origin == UiFeedbackOrigin.AUTOMATIC || origin == UiFeedbackOrigin.GAME) return null
        val operation = UiFeedbackOperation(id, generation, origin, cardId)
        pending[id] = Pending(operation)
        // Keep at most 32 pending operations, dropping the oldest first.
        while (pending.size > 32) pending.remove(pending.keys.first())
        return operation
    }

    fun reserve(op: UiFeedbackOperation?, event: UiFeedbackEvent) {
        valid(op)?.let {
            // The first reservation wins; later calls leave it unchanged.
            if (it.reserved == null) it.reserved = event
        }
    }

    fun cancel(op: UiFeedbackOperation?) {
        if (op != null) pending.remove(op.id)
    }

    fun isPending(op: UiFeedbackOperation?): Boolean = valid(op) != null

    fun isReserved(op: UiFeedbackOperation?): Boolean = valid(op)?.reserved != null

    fun withoutInsertion(op: UiFeedbackOperation?) {
        // Only a SEAT reservation is downgraded to CONFIRM; other reservations are left as they
        // are.
        valid(op)?.takeIf { it.reserved == UiFeedbackEvent.SEAT }?.reserved = UiFeedbackEvent.CONFIRM
    }

    /**
     * An operation is valid only if its generation is current and it is still pending under its
     * id.
     */
    private fun valid(op: UiFeedbackOperation?): Pending? =
        op?.takeIf { it.generation == generation }?.let { value -> pending[value.id]?.takeIf { it.operation == value } }

    fun node(
        op: UiFeedbackOperation?,
        event: UiFeedbackEvent,
        phase: UiFeedbackPhase = event.phase,
        changed: Boolean = true
    ): UiFeedbackDecision? {
        val value = valid(op) ?: return null
        // These early returns leave the operation pending, so a later call can still fire it.
        if (!foreground || !changed || phase != event.phase) return null
        if (value.reserved != null && value.reserved != event) return null
        // The operation is removed before the throttle check, so a throttled SELECT still uses it
        // up; for example, SELECT at 1000 fires, at 1100 returns null (100 < 120), and at 1120
        // fires.
        pending.remove(value.operation.id)
        val now = clock()
        if (event == UiFeedbackEvent.SELECT) {
            // Throttle selection feedback to one per 120 ms.
            val previous = lastSelection
            if (previous != null && now - previous < 120L) return null
            lastSelection = now
        }
        return UiFeedbackDecision(event, value.operation)
    }
}
