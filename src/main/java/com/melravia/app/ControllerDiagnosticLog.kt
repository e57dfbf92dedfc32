/*
 * Keeps the most recent controller input events in a fixed-size, newest-first buffer. record
 * builds and stores an event, snapshot returns a copy of the buffer, and clear empties it, all
 * synchronized on the instance.
 */
package com.melravia.app

import kotlin.collections.ArrayDeque

/** Bounded diagnostic capture for controller input events. */
class ControllerDiagnosticLog(
    private val capacity: Int = 16,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Incremented before use, so the first event gets 1. clear does not reset it, so numbers keep
     * rising across clears.
     */
    private var sequence = 0L
    private val events = ArrayDeque<ControllerDiagnosticEvent>()

    init { require(capacity in 1..128) }

    @Synchronized
    fun record(
        deviceId: Int,
        identity: ControllerDeviceIdentity,
        rawInput: String,
        analogValues: Map<ControllerAnalogControl, Float> = emptyMap(),
        controls: Set<ControllerControl>,
        actions: Set<ControllerAction>,
        delta: ControllerActionDelta,
        validIntent: Boolean,
    ): ControllerDiagnosticEvent {
        val event = ControllerDiagnosticEvent(
            ++sequence, clock(), deviceId, identity.name, identity.profileKey,
            rawInput.take(160), analogValues.toMap(), controls.toSet(), actions.toSet(),
            delta.pressed.toSet(), delta.released.toSet(), validIntent,
        )
        events.addFirst(event)
        // Evicts from the oldest end, so with capacity 16 the seventeenth record drops the first.
        while (events.size > capacity) events.removeLast()
        return event
    }

    @Synchronized
    fun snapshot(): List<ControllerDiagnosticEvent> = events.toList()

    @Synchronized
    fun clear() = events.clear()
}
