/*
 * Input ids that became pressed or released after one ledger change.
 */
package com.melravia.app

data class TouchInputDelta(
    val pressed: Set<Int> = emptySet(),
    val released: Set<Int> = emptySet(),
)
