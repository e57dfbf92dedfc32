/*
 * Tracks which controller action each input source currently holds and reports only the edges,
 * where an action gains its first holder or loses its last one. Each source holds at most one
 * action, and an action counts as pressed while at least one source holds it. The two maps are
 * always updated together. Every public method is synchronized on the ledger.
 */
package com.melravia.app

class ControllerActionLedger {
    private val actionBySource = linkedMapOf<String, ControllerAction>()
    private val sourcesByAction = linkedMapOf<ControllerAction, MutableSet<String>>()

    @Synchronized
    fun press(source: String, action: ControllerAction): ControllerActionDelta {
        require(source.isNotBlank())
        val current = actionBySource[source]
        if (current == action) return ControllerActionDelta()
        // Releasing the old action first lets a source that switches from one action to another
        // report the old action as released, if no other source still holds it.
        val released = if (current != null) release(source).released else emptySet()
        val sources = sourcesByAction.getOrPut(action, ::linkedSetOf)
        // If source b presses an action that source a already holds, the sets are not empty, so no
        // press is reported; the release is reported only once both a and b let go.
        val becamePressed = sources.isEmpty()
        sources.add(source)
        actionBySource[source] = action
        return ControllerActionDelta(
            pressed = if (becamePressed) setOf(action) else emptySet(),
            released = released,
        )
    }

    @Synchronized
    fun release(source: String): ControllerActionDelta {
        val action = actionBySource.remove(source) ?: return ControllerActionDelta()
        val sources = sourcesByAction[action] ?: return ControllerActionDelta()
        sources.remove(source)
        if (sources.isNotEmpty()) return ControllerActionDelta()
        sourcesByAction.remove(action)
        return ControllerActionDelta(released = setOf(action))
    }

    @Synchronized
    fun releasePrefix(prefix: String): ControllerActionDelta {
        val released = linkedSetOf<ControllerAction>()
        // The matching keys are copied first because release removes entries from the map being
        // filtered; the empty prefix used by releaseAll matches every source.
        actionBySource.keys.filter { it.startsWith(prefix) }.toList().forEach { source ->
            released.addAll(release(source).released)
        }
        return ControllerActionDelta(released = released)
    }

    @Synchronized
    fun releaseAll(): ControllerActionDelta = releasePrefix("")
}
