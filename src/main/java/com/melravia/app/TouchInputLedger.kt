/*
 * Tracks which integer inputs each touch pointer holds and reports only edges: an input is pressed
 * when its first pointer arrives and released when its last pointer leaves. Two maps are kept in
 * step, pointer to inputs and input to pointers, and every public method is synchronized on the
 * instance so they stay consistent.
 */
package com.melravia.app

class TouchInputLedger {
    /**
     * A pointer with no inputs is removed rather than stored with an empty set.
     */
    private val inputsByPointer = linkedMapOf<Int, Set<Int>>()
    /**
     * Only inputs held by at least one pointer stay as keys, which clear relies on for its release
     * list.
     */
    private val pointersByInput = linkedMapOf<Int, MutableSet<Int>>()

    @Synchronized
    fun update(
        pointerId: Int,
        inputs: Set<Int>,
    ): TouchInputDelta {
        require(pointerId >= 0)
        require(inputs.all { it >= 0 })
        val next = inputs.toSet()
        val previous = inputsByPointer[pointerId].orEmpty()
        val pressed = mutableSetOf<Int>()
        val released = mutableSetOf<Int>()

        // Example: pointers 0 and 1 both hold input 5; updating pointer 0 to an empty set removes
        // it from input 5's set, but pointer 1 remains, so 5 is not released.
        previous
            .minus(next)
            .forEach { input ->
                val pointers = pointersByInput[input]
                pointers?.remove(pointerId)
                if (pointers.isNullOrEmpty()) {
                    pointersByInput.remove(input)
                    released += input
                }
            }

        next
            .minus(previous)
            .forEach { input ->
                val pointers = pointersByInput.getOrPut(input) { mutableSetOf() }
                // Reported only when this pointer is the first holder; a second pointer adding the
                // same input reports nothing.
                if (pointers.isEmpty()) pressed += input
                pointers += pointerId
            }

        if (next.isEmpty()) inputsByPointer.remove(pointerId) else inputsByPointer[pointerId] = next
        return TouchInputDelta(pressed, released)
    }

    @Synchronized
    fun release(pointerId: Int): TouchInputDelta = update(pointerId, emptySet())

    @Synchronized
    fun clear(): TouchInputDelta {
        // Every still-held input is reported released, and the pressed set stays empty.
        val released = pointersByInput.keys.toSet()
        inputsByPointer.clear()
        pointersByInput.clear()
        return TouchInputDelta(released = released)
    }

    @Synchronized
    fun snapshot(): Map<Int, Set<Int>> = inputsByPointer.mapValues { (_, inputs) -> inputs.toSet() }
}
