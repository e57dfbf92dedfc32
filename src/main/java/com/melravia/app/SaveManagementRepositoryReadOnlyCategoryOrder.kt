/*
 * Breaks ties left by a base comparator using the declaration order of each ReadOnlyMaterial's
 * category enum, via its ordinal.
 */
package com.melravia.app

class SaveManagementRepositoryReadOnlyCategoryOrder<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val first = base.compare(left, right)
        if (first != 0) return first
        return compareValues(
            (left as SaveManagementRepository.ReadOnlyMaterial).category.ordinal,
            (right as SaveManagementRepository.ReadOnlyMaterial).category.ordinal
        )
    }
}
