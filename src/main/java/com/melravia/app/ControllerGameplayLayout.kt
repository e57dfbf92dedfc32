/*
 * Places five 48dp gameplay buttons inside the safe area and builds a centered 3:2 video rect.
 * resolve chooses how many buttons fit in one column from the usable height and lines the columns
 * up from the right edge. When the columns crowd the screen center, it moves some buttons to the
 * left edge. The button list is read by position as pause, save, speed, load and background.
 */
package com.melravia.app

data class ControllerGameplayLayout(
    val frame: GameplayChromeRect,
    val video: GameplayChromeRect,
    val pause: GameplayChromeRect,
    val save: GameplayChromeRect,
    val speed: GameplayChromeRect,
    val load: GameplayChromeRect,
    val background: GameplayChromeRect,
) {
    companion object {
        fun resolve(
            width: Float,
            height: Float,
            density: Float,
            safeLeft: Float = 0f,
            safeTop: Float = 0f,
            safeRight: Float = width,
            safeBottom: Float = height,
        ): ControllerGameplayLayout {
            require(width > 0f && height > 0f && density > 0f)
            val margin = 16f * density
            val size = 48f * density
            val left = safeLeft.coerceIn(0f, width)
            val right = safeRight.coerceIn(left, width)
            val top = safeTop.coerceIn(0f, height)
            val bottom = safeBottom.coerceIn(top, height)
            val usableHeight = bottom - top
            val centerX = width / 2f
            val centerY = height / 2f
            fun control(x: Float, y: Float) = GameplayChromeRect(x, y, size, size)
            // The five buttons are stacked as tall as the usable height allows.
            val buttonsPerColumn = when {
                usableHeight >= 5 * size -> 5
                usableHeight >= 3 * size -> 3
                usableHeight >= 2 * size -> 2
                else -> 1
            }
            // Ceiling of 5 / buttonsPerColumn, which gives 1, 2, 3 or 5 columns for 5, 3, 2 or 1
            // buttons per column.
            val columns = (5 + buttonsPerColumn - 1) / buttonsPerColumn
            // Spreads spare height evenly and caps it at the margin. At density 1 with 300 usable,
            // gap = min(16, (300 - 240) / 6) = 10. It is never negative, so firstY is never above
            // top.
            val gap = minOf(margin, ((usableHeight - buttonsPerColumn * size) / (buttonsPerColumn + 1)).coerceAtLeast(0f))
            val firstY = top + gap
            val lastY = bottom - gap - size
            val rightX = right - margin - size
            val columnX = rightX - (columns - 1) * (size + margin)
            // True when the leftmost column, less its margin, would come within min(margin,
            // height/16) plus half a button of the center line. It is never true for one or five
            // buttons per column.
            val lowColumns = buttonsPerColumn in 2..3 && columnX - margin - centerX < minOf(margin, height / 16f) + size / 2f
            val buttons = when {
                // Pause and background sit at the top, while save, speed and load stack upward
                // from the bottom. Extra height only widens the space between the two groups.
                buttonsPerColumn == 5 -> listOf(
                    control(rightX, firstY), control(rightX, lastY - 2f * (size + gap)), control(rightX, lastY - size - gap),
                    control(rightX, lastY), control(rightX, firstY + size + gap)
                )
                buttonsPerColumn == 3 -> {
                    // When the columns are crowded, speed and background move to the left safe
                    // edge instead of the inner column.
                    val leftX = if (lowColumns) left + margin else columnX
                    val middleY = (firstY + lastY) / 2f
                    listOf(control(rightX, firstY), control(rightX, middleY), control(leftX, lastY), control(rightX, lastY), control(leftX, firstY))
                }
                lowColumns -> {
                    val leftX = left + margin
                    val secondColumnX = leftX + size + margin
                    listOf(control(rightX, firstY), control(leftX, lastY), control(secondColumnX, lastY), control(rightX, lastY), control(leftX, firstY))
                }
                buttonsPerColumn == 2 -> {
                    val secondX = columnX
                    // Background alone sits in the middle column, at the top.
                    listOf(control(rightX, firstY), control(secondX, firstY), control(secondX, lastY), control(rightX, lastY), control(secondX + size + margin, firstY))
                }
                else -> {
                    val secondX = columnX
                    val thirdX = secondX + size + margin
                    val fourthX = secondX + 2f * (size + margin)
                    // All five buttons share the row at firstY. From left to right they are save,
                    // speed, load, background, pause.
                    val leftX = rightX - size - margin
                    listOf(control(rightX, firstY), control(secondX, firstY), control(thirdX, firstY), control(fourthX, firstY), control(leftX, firstY))
                }
            }
            // Uses the whole surface, not the safe area. A 2400x1080 surface gives a 1620x1080
            // rect at x 390, while 1000x1080 gives 1000x666.67 at y 206.67.
            val videoWidth = minOf(height * 1.5f, width)
            val videoHeight = videoWidth / 1.5f
            val video = GameplayChromeRect(centerX - videoWidth / 2f, centerY - videoHeight / 2f, videoWidth, videoHeight)
            val frame = GameplayChromeRect(video.left, 0f, videoWidth, height)
            return ControllerGameplayLayout(frame, video, buttons[0], buttons[1], buttons[2], buttons[3], buttons[4])
        }
    }
}
