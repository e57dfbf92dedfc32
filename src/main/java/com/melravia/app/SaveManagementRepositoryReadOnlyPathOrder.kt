/*
 * Breaks ties from a base comparator by comparing ReadOnlyMaterial paths, so it can be chained
 * after the game and category orders.
 */
package com.melravia.app

class SaveManagementRepositoryReadOnlyPathOrder<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val first = base.compare(left, right)
        if (first != 0) return first
        return compareValues(
            (left as SaveManagementRepository.ReadOnlyMaterial).path,
            (right as SaveManagementRepository.ReadOnlyMaterial).path
        )
    }
}
