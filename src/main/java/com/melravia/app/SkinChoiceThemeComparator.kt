/*
 * Sorts FullscreenTheme.Theme values by their portrait property, using compareValues.
 */
package com.melravia.app

class SkinChoiceThemeComparator<T> : Comparator<FullscreenTheme.Theme> {
    override fun compare(
        a: FullscreenTheme.Theme,
        b: FullscreenTheme.Theme,
    ): Int = compareValues(a.portrait, b.portrait)
}
