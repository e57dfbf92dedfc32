/*
 * Scales a fixed 1600×720 controller image into any view and maps touches to controller actions.
 * artBox letterboxes the image, visible places each key inside that box, and touch turns the
 * result into a clamped, finger-sized target. hit and hasDisjointTargets rebuild all of these from
 * the view size alone.
 */
package com.melravia.app.ui

import com.melravia.app.ControllerAction
import kotlin.math.abs

object ControllerMapGeometry {
    const val ART_WIDTH = 1600f
    const val ART_HEIGHT = 720f
    const val SOURCE_LEFT = 120f
    const val SOURCE_TOP = 70f

    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width get() = right - left
        val height get() = bottom - top
        val cx get() = (left + right) / 2f
        val cy get() = (top + bottom) / 2f
        fun contains(x: Float, y: Float) = x >= left && x <= right && y >= top && y <= bottom
    }

    /**
     * x and y give the key's center in image units, not its corner.
     */
    data class Key(val action: ControllerAction, val x: Float, val y: Float, val width: Float, val height: Float)

    val keys = listOf(
        Key(ControllerAction.GBA_L, 329f, 90f, 322f, 94f),
        Key(ControllerAction.GBA_R, 1264f, 90f, 322f, 94f),
        Key(ControllerAction.GBA_UP, 369f, 264f, 126f, 126f),
        Key(ControllerAction.GBA_LEFT, 253f, 378f, 130f, 126f),
        Key(ControllerAction.GBA_RIGHT, 487f, 378f, 130f, 126f),
        Key(ControllerAction.GBA_DOWN, 370f, 487f, 126f, 126f),
        Key(ControllerAction.GBA_A, 1332f, 321f, 196f, 196f),
        Key(ControllerAction.GBA_B, 1100f, 433f, 188f, 188f),
        Key(ControllerAction.GBA_SELECT, 655f, 619f, 236f, 84f),
        Key(ControllerAction.GBA_START, 941f, 619f, 236f, 84f),
    )

    /**
     * With these keys the pad cell works out to 109 units, from DOWN at y 487 against LEFT and
     * RIGHT at y 378.
     */
    private val verticalDirections = setOf(ControllerAction.GBA_UP, ControllerAction.GBA_DOWN)
    private val horizontalDirections = setOf(ControllerAction.GBA_LEFT, ControllerAction.GBA_RIGHT)

    // Smallest offset between any vertical and any horizontal direction key, in art units.
    private val directionCell = keys.filter { it.action in verticalDirections }.minOf { up ->
        keys.filter { it.action in horizontalDirections }.minOf { side -> minOf(abs(up.x - side.x), abs(up.y - side.y)) }
    }

    /**
     * The smaller scale factor wins so the whole image fits; a 2000×720 view gives ratio 1 and a
     * box from 200 to 1800 across.
     */
    fun artBox(width: Float, height: Float): Box {
        val ratio = minOf(width / ART_WIDTH, height / ART_HEIGHT)
        val artWidth = (ART_WIDTH * ratio).coerceAtMost(width)
        val artHeight = (ART_HEIGHT * ratio).coerceAtMost(height)
        // The image aspect ratio is fixed; print and buttons must scale together.
        return Box(
            (width - artWidth) / 2f,
            (height - artHeight) / 2f,
            (width + artWidth) / 2f,
            (height + artHeight) / 2f,
        )
    }

    fun visible(key: Key, art: Box): Box {
        // One ratio serves both axes because artBox keeps the aspect ratio.
        val ratio = art.width / ART_WIDTH
        val cx = art.left + key.x * ratio
        val cy = art.top + key.y * ratio
        return Box(
            cx - key.width * ratio / 2f,
            cy - key.height * ratio / 2f,
            cx + key.width * ratio / 2f,
            cy + key.height * ratio / 2f,
        )
    }

    // Touch targets are at least 48 px, direction keys are capped at the pad cell size, and all stay inside the view.
    fun touch(key: Key, art: Box, width: Float, height: Float): Box {
        val visible = visible(key, art)
        val isDirection = key.action in verticalDirections || key.action in horizontalDirections
        val forcedSize = directionCell * art.width / ART_WIDTH
        val minimum = 48f
        // Capping at the view size keeps width - targetWidth non-negative for coerceIn; below 48
        // px the target spans the whole view.
        val targetWidth = maxOf(minimum, if (isDirection) minOf(visible.width, forcedSize) else visible.width).coerceAtMost(width)
        val targetHeight = maxOf(minimum, if (isDirection) minOf(visible.height, forcedSize) else visible.height).coerceAtMost(height)
        // Clamping moves a target instead of shrinking it, so an edge key's target may sit off its
        // printed center.
        val left = (visible.cx - targetWidth / 2f).coerceIn(0f, width - targetWidth)
        val top = (visible.cy - targetHeight / 2f).coerceIn(0f, height - targetHeight)
        return Box(left, top, left + targetWidth, top + targetHeight)
    }

    fun hasDisjointTargets(width: Float, height: Float): Boolean {
        if (width < 48f || height < 48f) return false
        val art = artBox(width, height)
        val boxes = keys.map { touch(it, art, width, height) }
        return boxes.indices.all { i ->
            (i + 1 until boxes.size).all { j ->
                val a = boxes[i]
                val b = boxes[j]
                // Overlap of at most 0.001 on either axis counts as apart, so shared edges and
                // rounding pass.
                minOf(a.right, b.right) - maxOf(a.left, b.left) <= 0.001f ||
                    minOf(a.bottom, b.bottom) - maxOf(a.top, b.top) <= 0.001f
            }
        }
    }

    fun hit(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        enabled: (ControllerAction) -> Boolean = { true },
    ): ControllerAction? {
        val art = artBox(width, height)
        // Box.contains includes its edges, so overlapping or touching targets can both match; the
        // nearest visible center then decides.
        val key = keys.filter { touch(it, art, width, height).contains(x, y) }
            .minByOrNull {
                val center = visible(it, art)
                val dx = x - center.cx
                val dy = y - center.cy
                dx * dx + dy * dy
            }
        // enabled is tested only on that winner, so a disabled nearest key yields null even if
        // another target holds the point.
        return key?.action?.takeIf(enabled)
    }
}
