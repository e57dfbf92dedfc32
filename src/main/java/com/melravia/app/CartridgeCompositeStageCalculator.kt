/*
 * Places the cartridge stage as a vertically centred band of the viewport and converts global
 * vertical NDC into that band's own NDC. Both methods require a fraction in (0, 1] and throw
 * IllegalArgumentException otherwise.
 */
package com.melravia.app

import kotlin.math.roundToInt

/** 把卡带舞台约束为全屏草图中的居中区域。 */
internal object CartridgeCompositeStageCalculator {
    /**
     * 按比例计算舞台高度，上下各留同等余量。
     */
    fun centeredBounds(
        fullHeightPx: Int,
        verticalFraction: Float,
    ): CartridgeCompositeStageBounds {
        require(fullHeightPx > 0) { "Full viewport height must be positive" }
        require(verticalFraction > 0f && verticalFraction <= 1f) {
            "Stage fraction must be within (0, 1]"
        }
        // Example: height 1000 with fraction 0.7 gives a stage 700 px tall with top 150.
        val heightPx = (fullHeightPx * verticalFraction)
            .roundToInt()
            .coerceAtMost(fullHeightPx)
        return CartridgeCompositeStageBounds(
            topPx = ((fullHeightPx - heightPx) / 2f).roundToInt(),
            heightPx = heightPx,
        )
    }

    /** 把全局 NDC 重新解释到居中舞台内部，使屏幕中心仍是卡带世界坐标原点。 */
    fun localNdcY(globalNdcY: Float, verticalFraction: Float): Float {
        require(verticalFraction > 0f && verticalFraction <= 1f) {
            "Stage fraction must be within (0, 1]"
        }
        // Example: with fraction 0.5, global 0.25 maps to 0.5; values beyond ±fraction land
        // outside ±1, past the band's edges.
        return globalNdcY / verticalFraction
    }
}
