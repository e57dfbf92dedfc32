/*
 * Carries one carousel slot's placement, rotation, opacity and depth as an immutable value.
 */
package com.melravia.app

/**
 * As a data class it compares by value and supports copy(). The last three fields default to 0, 0
 * and 1.
 */
data class CartridgeSlotTransform(
    val relativePosition: Float,
    val centerX: Float,
    val centerY: Float,
    val viewScale: Float,
    val viewYaw: Float,
    val viewRoll: Float,
    val modelYaw: Float,
    val modelPitch: Float,
    val modelRoll: Float,
    val modelScreenRoll: Float,
    val alpha: Float,
    val depth: Float,
    val primary: Boolean,
    val visible: Boolean,
    val viewRollCorrection: Float = 0f,
    val viewFocusCorrection: Float = 0f,
    val carouselBrightness: Float = 1f,
)
