/*
 * Orders GameEntry items newest first by addedAt.
 */
package com.melravia.app

import java.util.Comparator

class RemovedGamesAddedAtComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((b as GameEntry).addedAt, (a as GameEntry).addedAt)
}
