/*
 * Orders backup files newest first, using the numeric file name as the timestamp or the
 * last-modified time when the name is not a number.
 */
package com.melravia.app

import java.io.File
import kotlin.comparisons.compareValues

internal class BackupFileRecencyComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int = compareValues(
        right.nameWithoutExtension.toLongOrNull() ?: right.lastModified(),
        left.nameWithoutExtension.toLongOrNull() ?: left.lastModified(),
    )
}
