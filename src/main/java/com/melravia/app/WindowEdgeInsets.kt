/*
 * Holds pixel insets for the four window edges, none of them negative.
 */
package com.melravia.app

data class WindowEdgeInsets(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
) {
    init {
        require(left >= 0 && top >= 0 && right >= 0 && bottom >= 0)
    }
}
