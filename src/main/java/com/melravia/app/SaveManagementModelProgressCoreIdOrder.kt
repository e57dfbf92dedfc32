/*
 * Wraps a base comparator; when it reports a tie, elements are cast to SaveManagementModel.Entry
 * and ordered by ascending coreId.
 */
package com.melravia.app

class SaveManagementModelProgressCoreIdOrder<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val first = base.compare(left, right)
        if (first != 0) return first
        return compareValues(
            (left as SaveManagementModel.Entry).coreId,
            (right as SaveManagementModel.Entry).coreId
        )
    }
}
