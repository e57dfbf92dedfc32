/*
 * ordered puts default ids that are not saved first, then the saved ids that still exist, without
 * duplicates. move places the source id at the target's original index.
 */
package com.melravia.app

object LibraryOrderPolicy {
    fun ordered(defaultIds: List<String>, savedIds: List<String>): List<String> {
        val valid = defaultIds.toSet()
        val retained = savedIds.filter(valid::contains).distinct()
        // For example, defaults [a,b,c] and saved [c,x,c,a] give [b,c,a].
        return defaultIds.filterNot(retained.toSet()::contains) + retained
    }

    fun move(ids: List<String>, source: String, target: String): List<String> {
        val from = ids.indexOf(source)
        val to = ids.indexOf(target)
        if (from < 0 || to < 0 || from == to) return ids
        return ids.toMutableList().apply { add(to, removeAt(from)) }
    }
}
