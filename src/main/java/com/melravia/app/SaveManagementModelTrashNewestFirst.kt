/*
 * Sorts removed items by their at value, newest first, because the arguments are compared swapped.
 */
package com.melravia.app

class SaveManagementModelTrashNewestFirst<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues(
            (right as SaveManagementModel.Removed).at,
            (left as SaveManagementModel.Removed).at
        )
}
