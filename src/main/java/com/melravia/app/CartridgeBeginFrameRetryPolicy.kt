/*
 * No wait once beginFrame succeeded; otherwise the configured delay is clamped, so 50 gives 32 and
 * -5 gives 0.
 */
package com.melravia.app

import kotlin.ranges.coerceIn

/**
 * beginFrame 未成功时的重试延迟；配置值被限制在 0 到 MAX_DELAY_MS 之间。
 */
internal object CartridgeBeginFrameRetryPolicy {
    private const val MAX_DELAY_MS = 32L

    fun delayMillis(beganFrame: Boolean, configuredDelayMs: Long): Long =
        if (beganFrame) 0L else configuredDelayMs.coerceIn(0L, MAX_DELAY_MS)
}
