/*
 * Groups numbers by toInt(), so 16.7 and 16.2 share the key 16, because the fraction is dropped.
 */
package com.melravia.app

import kotlin.collections.Grouping

private class OffscreenCartridgeSurfaceFrameTimingGrouping(private val iterable: Iterable<Number>) : Grouping<Number, Int> {
    override fun sourceIterator(): Iterator<Number> = iterable.iterator()
    override fun keyOf(element: Number): Int = element.toInt()
}
