/*
 * Refines a base comparator: only when it reports a tie are entries ordered by ascending number
 * instead.
 */
package com.melravia.app

class SaveManagementModelProgressNumberOrder<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val first = base.compare(left, right)
        if (first != 0) return first
        return compareValues(
            (left as SaveManagementModel.Entry).number,
            (right as SaveManagementModel.Entry).number
        )
    }
}
