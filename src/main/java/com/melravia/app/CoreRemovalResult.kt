/*
 * Counts deleted and failed items; removal is complete only when nothing failed.
 */
package com.melravia.app

data class CoreRemovalResult(val deleted: Int, val failed: Int) {
    val complete: Boolean
        get() = failed == 0
}
