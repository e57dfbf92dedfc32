/*
 * Orders save asset references newest first by comparing their creation times in reverse.
 */
package com.melravia.app

import kotlin.comparisons.compareValues

internal class SaveAssetRecencyComparator : Comparator<SaveAssetRef> {
    override fun compare(left: SaveAssetRef, right: SaveAssetRef): Int = compareValues(
        right.createdAt,
        left.createdAt,
    )
}
