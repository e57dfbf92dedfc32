/*
 * Tracks which non-negative input ids each named source holds, with a reverse map so an id stays
 * active while any source holds it. Each call is synchronized on the ledger and returns a
 * TouchInputDelta of ids that became active or were fully released. release and releasePrefix go
 * through update, so the two maps stay in step.
 */
package com.melravia.app

internal class RuntimeInputLedger {
    private val inputsBySource = LinkedHashMap<String, Set<Int>>()
    private val sourcesByInput = LinkedHashMap<Int, MutableSet<String>>()

    @Synchronized
    fun update(source: String, inputs: Set<Int>): TouchInputDelta {
        require(source.isNotBlank())
        require(inputs.all { it >= 0 })

        val nextInputs = inputs.toSet()
        val previousInputs = inputsBySource[source].orEmpty()
        val changed = LinkedHashSet<Int>()
        val released = LinkedHashSet<Int>()

        for (input in previousInputs - nextInputs) {
            val sources = sourcesByInput[input]
            sources?.remove(source)
            // An id is released only when its last holder drops it. If sources A and B both hold 7
            // and A drops it, 7 stays active.
            if (sources == null || sources.isEmpty()) {
                sourcesByInput.remove(input)
                released += input
            }
        }

        for (input in nextInputs - previousInputs) {
            val sources = sourcesByInput.getOrPut(input) { mutableSetOf() }
            // An id counts as changed only when no other source already held it.
            if (sources.isEmpty()) changed += input
            sources += source
        }

        if (nextInputs.isEmpty()) inputsBySource.remove(source) else inputsBySource[source] = nextInputs
        return TouchInputDelta(changed, released)
    }

    @Synchronized
    fun release(source: String): TouchInputDelta = update(source, emptySet())

    @Synchronized
    fun releasePrefix(prefix: String): TouchInputDelta {
        val released = LinkedHashSet<Int>()
        // filter copies the matching keys first, because release removes entries from
        // inputsBySource during the loop.
        inputsBySource.keys.filter { it.startsWith(prefix) }.forEach { source ->
            released += release(source).released
        }
        return TouchInputDelta(released = released)
    }

    @Synchronized
    fun clear(): TouchInputDelta {
        val released = sourcesByInput.keys.toSet()
        inputsBySource.clear()
        sourcesByInput.clear()
        return TouchInputDelta(released = released)
    }

    @Synchronized
    fun activeInputs(): Set<Int> = sourcesByInput.keys.toSet()
}
