/*
 * Pixel offsets for the image, atmosphere and foreground parallax layers.
 */
package com.melravia.app

data class CartridgeBackgroundParallaxLayers(
    val imageX: Float,
    val imageY: Float,
    val atmosphereX: Float,
    val atmosphereY: Float,
    val foregroundX: Float,
    val foregroundY: Float,
)
