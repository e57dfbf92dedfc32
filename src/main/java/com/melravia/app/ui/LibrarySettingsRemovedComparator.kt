/*
 * Orders game entries by addedAt descending, comparing the right entry's value against the left's.
 */
package com.melravia.app.ui

import com.melravia.app.GameEntry

// Newest additions first.
class LibrarySettingsRemovedComparator : Comparator<GameEntry> {
	override fun compare(left: GameEntry, right: GameEntry): Int {
		return compareValues(right.addedAt, left.addedAt)
	}
}
