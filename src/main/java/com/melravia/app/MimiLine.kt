/*
 * Reports each lit cell of a 44-column pixel face to a caller-supplied callback as a column and
 * row, so any surface can paint it. Each part is a list of strings in which '1' marks a lit cell,
 * and drawPart places it at a grid offset. draw lays down the fixed ears, cheeks and center marks
 * first, then picks eyes from the face value and its lid and look, and then a mouth.
 */
package com.melravia.app

/** Pixel line face on a 44-column grid; mirrored parts are repeated across the vertical center. */
object MimiLine {
    private val ear = listOf("0110000", "1111100", "1100111", "1100011", "1100000", "1100000")
    private val cheek = listOf("0011", "0110", "0110", "1100", "0110", "0110", "0011")
    private val eye = listOf("111", "111", "111")
    private val half = listOf("111", "111")
    private val closed = listOf("1111")
    private val smile = listOf("10000001", "11011011", "01100110")
    private val curiousMouth = listOf("101101", "110011")
    private val smilingEye = listOf("00100", "01110", "11011")
    private val wideEye = List(4) { "1111" }
    private val wideSmile = listOf("1000000001", "1100110011", "0111001110")
    private val roundMouth = listOf("0110", "1001", "1001", "0110")
    private val brow = listOf("1100", "0011")

    /**
     * Cell (column, row) lands at (left + column, top + row). With mirrored, a copy also lands at
     * 43 − x, so an ear cell at x = 9 also lights x = 34. Characters other than '1' are skipped.
     */
    private fun drawPart(
        pixel: (Int, Int) -> Unit,
        shape: List<String>,
        left: Int,
        top: Int,
        mirrored: Boolean = false,
    ) {
        for ((row, line) in shape.withIndex()) {
            for ((column, cell) in line.withIndex()) {
                if (cell != '1') continue
                val x = left + column
                pixel(x, top + row)
                if (mirrored) pixel(43 - left - column, top + row)
            }
        }
    }

    /** Draws the face cell by cell, calling [pixel] with the column and row of each lit cell. */
    fun draw(face: Face, pixel: (Int, Int) -> Unit) {
        drawPart(pixel, ear, 9, 5, true)
        drawPart(pixel, cheek, 7, 11, true)
        drawPart(pixel, listOf("1", "1"), 19, 8, true)
        drawPart(pixel, listOf("11", "11"), 21, 8)
        drawPart(pixel, listOf("11"), 21, 16)

        // Lid 1 or 2 picks a shorter eye, and a top of 12 + lid keeps its bottom on row 14: the
        // two-row half sits on rows 13–14 and the one-row closed eye on row 14.
        val openEye = when (face.lid) {
            1 -> half
            2 -> closed
            else -> eye
        }
        // The closed eye is four cells wide, so it starts one column further left. Columns 14–17
        // then mirror onto 26–29, just as 15–17 mirror onto 26–28.
        val leftX = if (face.lid == 2) 14 else 15
        when (face) {
            Face.SURPRISE -> {
                drawPart(pixel, wideEye, 14, 11)
                drawPart(pixel, wideEye, 26, 11)
            }
            Face.SURPRISE_BLINK -> {
                drawPart(pixel, closed, 14, 14)
                drawPart(pixel, closed, 26, 14)
            }
            Face.HAPPY -> {
                drawPart(pixel, smilingEye, 14, 12)
                drawPart(pixel, smilingEye, 25, 12)
            }
            Face.FOCUS, Face.FOCUS_GLANCE -> {
                drawPart(pixel, brow, 14, 10, true)
                drawPart(pixel, half, 15 + face.look, 13)
                drawPart(pixel, half, 26 + face.look, 13)
            }
            Face.WINK -> {
                drawPart(pixel, smilingEye, 14, 12)
                drawPart(pixel, closed, 26, 14)
            }
            Face.PLAYFUL_HALF -> {
                drawPart(pixel, smilingEye, 14, 12)
                drawPart(pixel, half, 26, 13)
            }
            Face.PLAYFUL_OPEN -> {
                drawPart(pixel, smilingEye, 14, 12)
                drawPart(pixel, eye, 26, 12)
            }
            else -> {
                drawPart(pixel, openEye, leftX + face.look, 12 + face.lid)
                drawPart(pixel, openEye, 26 + face.look, 12 + face.lid)
            }
        }
        when {
            // Each mouth's left edge centers it on the grid; for example, the six-wide curious
            // mouth at 19 spans 19–24, which maps onto itself under x → 43 − x.
            face.curious || face == Face.FOCUS || face == Face.FOCUS_GLANCE ->
                drawPart(pixel, curiousMouth, 19, 18)
            face == Face.SURPRISE || face == Face.SURPRISE_BLINK -> drawPart(pixel, roundMouth, 20, 18)
            face == Face.HAPPY -> drawPart(pixel, wideSmile, 17, 18)
            else -> drawPart(pixel, smile, 18, 18)
        }
    }
}
