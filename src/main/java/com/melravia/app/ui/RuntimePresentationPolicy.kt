/*
 * Says whether the widths plus one gap between each neighbour, summed as Long, exceed the
 * available width.
 */
package com.melravia.app.ui

internal object RuntimePresentationPolicy {
    fun stack(widths: List<Int>, gap: Int, available: Int): Boolean =
        widths.sum().toLong() + gap.toLong() * (widths.size - 1).coerceAtLeast(0) > available.coerceAtLeast(0)
}
