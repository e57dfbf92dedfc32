/*
 * Sorts themes ascending by their portrait value using compareValues, with no tie-breaking between
 * equal values.
 */
package com.melravia.app.ui

import com.melravia.app.FullscreenTheme

// Landscape themes before portrait ones.
class LibrarySettingsSkinComparator : Comparator<FullscreenTheme.Theme> {
	override fun compare(left: FullscreenTheme.Theme, right: FullscreenTheme.Theme): Int {
		return compareValues(left.portrait, right.portrait)
	}
}
