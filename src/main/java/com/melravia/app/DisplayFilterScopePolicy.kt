/*
 * Finds which game setting prefixes carry a display-filter scope flag.
 */
package com.melravia.app

object DisplayFilterScopePolicy {
    /**
     * For example, "game.abc.filterFollowsGlobal" yields "game.abc".
     */
    fun prefixesWithDisplayFilterScope(keys: Set<String>): Set<String> = keys
        .asSequence()
        .filter { it.startsWith("game.") && it.endsWith(FILTER_SCOPE_SUFFIX) }
        .map { it.removeSuffix(FILTER_SCOPE_SUFFIX) }
        .toSet()

    private const val FILTER_SCOPE_SUFFIX = ".filterFollowsGlobal"
}
