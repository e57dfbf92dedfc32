/*
 * Computes where the card, slot, indicator and cancel region sit in a 720-unit-tall design space,
 * using the card bounds from an alignment. `from` adds up the heights of the whole stack, centres
 * that total vertically, and places each part below the one before it. The derived properties then
 * work out the travel distance and the cancel region from those stored positions.
 */
package com.melravia.app

import kotlin.ranges.coerceAtLeast

data class CartridgeInsertionLayout(
    val cardCenterX: Float,
    val cardCenterY: Float,
    val cardTop: Float,
    val cardBottom: Float,
    val slotY: Float,
    val indicatorY: Float,
    val indicatorRadius: Float
) {
    /**
     * This is how far the card can move down before only EXPOSED_GRIP remains above the slot,
     * floored at zero; for example, slotY 500 and cardTop 300 give 500 - 300 - 42 = 158.
     */
    val insertionTravel: Float
        get() = (slotY - cardTop - EXPOSED_GRIP).coerceAtLeast(0f)

    val cancelHeight: Float
        get() = indicatorRadius * 4f

    /**
     * The cancel region's centre lies below the indicator's bottom edge, then a gap of 1.5 radii,
     * then half its own height; with a radius of 12 that is indicatorY + 12 + 18 + 24.
     */
    val cancelY: Float
        get() = indicatorY + indicatorRadius + indicatorRadius * 1.5f + cancelHeight / 2f

    val groupBottom: Float
        get() = cancelY + cancelHeight / 2f

    companion object {
        fun from(
            alignment: CartridgeInsertionAlignment,
            ringRadius: Float = 12f
        ): CartridgeInsertionLayout {
            val designHeight = 720f
            val cardHeight = alignment.bottom - alignment.top
            // ringRadius * 7.5 covers the indicator's diameter (2r), the gap (1.5r) and the cancel
            // height (4r), so the group ends at groupBottom.
            val groupHeight = cardHeight + CARD_GAP + DOCK_BOTTOM - DOCK_TOP +
                INDICATOR_GAP + ringRadius * 7.5f
            val cardTop = (designHeight - groupHeight) / 2f
            val cardBottom = cardTop + cardHeight
            // DOCK_TOP is negative, so the slot sits 53 units below the card's bottom.
            val slotY = cardBottom + CARD_GAP - DOCK_TOP
            return CartridgeInsertionLayout(
                cardCenterX = 1280f - alignment.centerX,
                cardCenterY = 321f + cardTop - alignment.top,
                cardTop = cardTop,
                cardBottom = cardBottom,
                slotY = slotY,
                indicatorY = DOCK_BOTTOM + slotY + INDICATOR_GAP + ringRadius,
                indicatorRadius = ringRadius
            )
        }

        const val AXIS_X = 640f
        const val DOCK_TOP = -33f
        const val DOCK_BOTTOM = 26f
        const val CARD_GAP = 20f
        const val INDICATOR_GAP = 20f
        const val EXPOSED_GRIP = 42f
    }
}
