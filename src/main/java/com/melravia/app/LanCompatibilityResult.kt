/*
 * Wraps a set of issues and counts as compatible only when that set is empty.
 */
package com.melravia.app

data class LanCompatibilityResult(val issues: Set<LanCompatibilityIssue>) {
    val compatible: Boolean
        get() = issues.isEmpty()
}
