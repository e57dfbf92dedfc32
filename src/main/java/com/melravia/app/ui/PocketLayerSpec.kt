/*
 * Computes insets, sizes and the entry motion for task layers from the screen size, font scale and
 * layer kind.
 */
package com.melravia.app.ui

import kotlin.math.max
import kotlin.math.min

object PocketLayerSpec {
    /**
     * Insets are made symmetric. For example, left 0, right 24, top 30, bottom 10 and ime 300 give
     * (24, 30, 24, 300).
     */
    fun settingsInsets(left: Int, top: Int, right: Int, bottom: Int, imeBottom: Int = 0): LayerInsets {
        require(listOf(left, top, right, bottom, imeBottom).all { it >= 0 })
        val horizontal = max(left, right)
        val safeBottom = max(top, bottom)
        return LayerInsets(horizontal, max(top, bottom), horizontal, max(safeBottom, imeBottom))
    }

    fun bounds(
        width: Int,
        height: Int,
        kind: TaskLayerKind,
        fontScale: Float = 1f,
    ): LayerBounds {
        require(width > 0 && height > 0)
        // Settings uses a margin of 40 on widths of 600 or more, otherwise 16, and its width is
        // capped at 880. Width 1000 gives min(880, 920) = 880.
        if (kind == TaskLayerKind.SETTINGS) {
            val margin = if (width >= 600) 40 else 16
            return LayerBounds(min(880, (width - margin * 2).coerceAtLeast(1)), (height - 32).coerceAtLeast(1), false)
        }
        // A portrait pause becomes a full-width bottom sheet whose height grows 240 per unit of
        // font scale above 1, so scale 1.5 gives 476.
        val bottomSheet = kind == TaskLayerKind.PAUSE && height > width
        val margin = if (bottomSheet) 16 else 32
        val maxWidth = (width - margin).coerceAtLeast(1)
        val maxHeight = (height - margin).coerceAtLeast(1)
        val preferredWidth = when (kind) {
            TaskLayerKind.SETTINGS -> 760
            TaskLayerKind.PAUSE -> 420
            TaskLayerKind.CONFIRM -> 480
            else -> 560
        }
        val preferredHeight = when (kind) {
            TaskLayerKind.SETTINGS -> 376
            TaskLayerKind.CONFIRM -> 360
            else -> if (bottomSheet) 356 + ((fontScale - 1f).coerceAtLeast(0f) * 240).toInt() else 360
        }
        // In landscape at font scale 2 or more, the layer takes the full available width and
        // height.
        val largeTextPause = width > height && fontScale >= 2f
        return LayerBounds(
            if (bottomSheet || largeTextPause) maxWidth else min(maxWidth, preferredWidth),
            if (largeTextPause) maxHeight else min(maxHeight, preferredHeight),
            bottomSheet,
        )
    }

    /**
     * Reduced motion overrides the layer kind and orientation.
     */
    fun motion(kind: TaskLayerKind, portrait: Boolean, reduced: Boolean): String = when {
        reduced -> "none"
        kind == TaskLayerKind.PAUSE && portrait -> "bottom"
        else -> "center"
    }
}
