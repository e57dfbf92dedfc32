/*
 * Axis-aligned rectangle built from an origin and a size, with derived edges, centre and an
 * inclusive hit test.
 */
package com.melravia.app

data class DeltaSkinRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    val left: Float get() = x
    val top: Float get() = y
    val right: Float get() = x + width
    val bottom: Float get() = y + height
    val centerX: Float get() = x + width / 2
    val centerY: Float get() = y + height / 2

    /**
     * Points on the edges count as inside.
     */
    fun contains(px: Float, py: Float): Boolean =
        px in left..right && py in top..bottom
}
