/*
 * Maps an age in milliseconds to a thumbnail face on a repeating 5,500 ms cycle, or REST when not
 * animated.
 */
package com.melravia.app

object MimiThumbnailMotion {
    fun face(ageMs: Long, animated: Boolean): Face {
        if (!animated) return Face.REST
        // floorMod keeps negative ages in 0..5499; for example 5,600 gives 100, which falls in
        // 80..219 and yields CLOSED.
        val cycle = Math.floorMod(ageMs, 5_500L)
        return when {
            cycle in 0..79L || cycle in 220..319L -> Face.HALF
            cycle in 80..219L -> Face.CLOSED
            cycle in 850..1_399L -> Face.IDLE_RIGHT
            cycle in 2_300..2_849L -> Face.IDLE_LEFT
            else -> Face.REST
        }
    }
}
