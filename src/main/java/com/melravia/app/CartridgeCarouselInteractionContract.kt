/*
 * Turns carousel gestures into page decisions. Drags start past a small threshold, and drag
 * distance becomes rubber-banded progress. Progress and release velocity then pick a target of -1,
 * 0 or +1, and the remaining distance and speed set the settle duration. Taps map to fixed
 * regions. Nothing is stored, so callers pass progress from one call to the next.
 */
package com.melravia.app

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.roundToInt

/** 把水平拖动距离和释放速度转换为同一套 page progress 坐标。 */
internal object CartridgeCarouselInteractionContract {
    private const val DRAG_START_DISTANCE = 8f
    private const val DRAG_DISTANCE = 455f
    private const val TITLE_SWITCH_PROGRESS = 0.35f
    private const val RELEASE_VELOCITY_THRESHOLD = 0.72f
    private const val PROJECTED_PROGRESS_THRESHOLD = 0.43f

    /** 水平位移超过起拖距离才算开始拖动。 */
    fun hasStartedDrag(horizontalDistance: Float): Boolean =
        abs(horizontalDistance) > DRAG_START_DISTANCE

    /**
     * Dragging left (negative distance) gives positive progress, and 455 px is one page: -455
     * gives 1.0, while -910 gives about 1.145 after rubberBand.
     */
    fun dragProgress(horizontalDistance: Float): Float =
        rubberBand(-horizontalDistance / DRAG_DISTANCE)

    fun settleDurationMs(
        start: Float,
        target: Int,
        releaseVelocity: Float,
    ): Long {
        // Example: start 0.2, target 1, velocity 1 gives 215 + 0.8·145 − 34 = 297 ms; speeds above
        // 2.4 shorten it no further.
        val distance = abs(target - start)
        val velocityReduction = abs(releaseVelocity).coerceAtMost(2.4f) * 34f
        return (215f + distance * 145f - velocityReduction)
            .roundToInt()
            .toLong()
            .coerceIn(190L, 390L)
    }

    /** 判断 Tap 命中的轮播区域。 */
    fun tapTarget(x: Float, y: Float): CartridgeCarouselTapTarget = when {
        // Earlier branches win on shared edges, so x = 350 is LEFT_CARD and x = 930 is
        // CENTER_CARD.
        x in 430f..850f && y in 588f..672f -> CartridgeCarouselTapTarget.TITLE_MODULE
        x in 0f..350f && y in 170f..548f -> CartridgeCarouselTapTarget.LEFT_CARD
        x in 350f..930f && y in 130f..560f -> CartridgeCarouselTapTarget.CENTER_CARD
        x in 930f..1280f && y in 170f..548f -> CartridgeCarouselTapTarget.RIGHT_CARD
        else -> CartridgeCarouselTapTarget.NONE
    }

    /**
     * 橡皮筋阻尼：超出 ±1 的部分按
     * `1 + (1 - exp(-(value - 1) * 2.4)) * 0.16` 衰减，负方向对称，
     * 因此最多再超出 0.16。
     */
    private fun rubberBand(value: Float): Float = when {
        value > 1f -> 1f + (1f - exp(-(value - 1f) * 2.4f)) * 0.16f
        value < -1f -> -1f - (1f - exp(-(-value - 1f) * 2.4f)) * 0.16f
        else -> value
    }

    /**
     * 进度超过标题切换阈值时显示相邻卡片的 page index 偏移。
     */
    fun displayedIndexOffset(progress: Float): Int = when {
        progress > TITLE_SWITCH_PROGRESS -> 1
        progress < -TITLE_SWITCH_PROGRESS -> -1
        else -> 0
    }

    /**
     * 速度或投影偏移跨过阈值才翻页，否则回到当前卡片。
     */
    fun settleTarget(progress: Float, releaseVelocity: Float): Int {
        // Positive checks run first, so velocity 0.8 with progress -1 (projection -0.896) still
        // returns 1. Progress 0.35 with velocity 0.5 projects to 0.415 and returns 0.
        val projectedProgress = progress + releaseVelocity * 0.13f
        return when {
            releaseVelocity > RELEASE_VELOCITY_THRESHOLD || projectedProgress > PROJECTED_PROGRESS_THRESHOLD -> 1
            releaseVelocity < -RELEASE_VELOCITY_THRESHOLD || projectedProgress < -PROJECTED_PROGRESS_THRESHOLD -> -1
            else -> 0
        }
    }
}
