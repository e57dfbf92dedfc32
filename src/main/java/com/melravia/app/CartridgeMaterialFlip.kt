/*
 * Computes the yaw during a flip, easing out to the edge angle and then back to zero.
 */
package com.melravia.app

object CartridgeMaterialFlip {
    const val DURATION_MS = 520L
    const val EDGE_YAW = 88f

    fun yaw(progress: Float, startYaw: Float = 0f): Float {
        val amount = progress.coerceIn(0f, 1f)
        return if (amount < 0.5f) {
            val eased = ease(amount * 2f)
            startYaw + (EDGE_YAW - startYaw) * eased
        } else {
            // The second half ignores startYaw. For example, progress 0.75 gives 88 * (1 - 0.5) =
            // 44, and progress 1 ends at 0.
            EDGE_YAW * (1f - ease((amount - 0.5f) * 2f))
        }
    }

    private fun ease(value: Float): Float =
        value * value * (3f - 2f * value)
}
