/*
 * Builds cartridge cover bitmaps. A Palette turns a shell colour into line, paper and gradient
 * colours. render paints a 576×336 bitmap at 3× scale, so all drawing uses a 192×112 logical grid.
 * Shell colours that match an approved cartridge colour reuse its print ramp, and any other shell
 * gets a ramp derived from its hue.
 */
package com.melravia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface

/**
 * Paints cartridge cover bitmaps: the face in the line colour over a radial
 * wash, with an optional state label and a moving bar while active.
 */
object MimiCovers {

    class Palette(shell: Int) {
        private val ramp = rampFor(shell)
        val line = ramp.ink
        val paper = ramp.paper
        /**
         * Centred at (96, 56), the middle of the logical canvas, with radius 104; CLAMP holds the
         * edge colour past that, which covers the corners about 111 units away.
         */
        val wash: RadialGradient = RadialGradient(
            96f,
            56f,
            104f,
            intArrayOf(ramp.center, paper, ramp.edge),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    fun render(
        moment: CoverMoment,
        state: CoverPresentation,
        workFrame: Int,
        language: UiLanguage,
        palette: Palette,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(
            576,
            336,
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        val brush = Paint()
        // From here on, coordinates are logical units, each three output pixels wide.
        canvas.scale(3f, 3f)
        brush.shader = palette.wash
        brush.isDither = false
        canvas.drawPaint(brush)
        brush.shader = null
        brush.color = palette.line
        MimiLine.draw(moment.face) { x, y ->
            canvas.drawRect(x * 3f + 30f, y * 3f + 14f, x * 3f + 33f, y * 3f + 17f, brush)
        }
        // DEFAULT, UNAVAILABLE and READY draw no label; for other states an empty policy label
        // also draws nothing.
        val label = when (state) {
            CoverPresentation.DEFAULT,
            CoverPresentation.UNAVAILABLE,
            CoverPresentation.READY -> ""
            else -> CoverPresentationPolicy.label(state, language)
        }
        if (label.isNotEmpty()) {
            brush.color = palette.line
            brush.isAntiAlias = true
            brush.textAlign = Paint.Align.CENTER
            brush.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            brush.textSize = 8f
            canvas.drawText(label, 96f, 94f, brush)
        }
        if (state == CoverPresentation.ACTIVE) {
            // Frames 0–5 move the bar right and 6–11 move it back: frames 3 and 8 both give beat
            // 3, so the bar spans x 90..104 on the row at y 98.
            val beat = if (workFrame < 6) workFrame else 11 - workFrame
            brush.color = palette.line
            canvas.drawRect(78f + beat * 4, 98f, 92f + beat * 4, 99f, brush)
        }
        return bitmap
    }

    /**
     * Maps approved shell ids to print ramps by position in MimiPrintPalette.approved; an id
     * missing here falls through to the derived ramp.
     */
    private val printRamps = mapOf(
        "gray" to MimiPrintPalette.approved[0],
        "green-light" to MimiPrintPalette.approved[1],
        "yellow" to MimiPrintPalette.approved[2],
        "red" to MimiPrintPalette.approved[3],
        "blue" to MimiPrintPalette.approved[4],
        "purple" to MimiPrintPalette.approved[5],
        "pink" to MimiPrintPalette.approved[6],
        "orange" to MimiPrintPalette.approved[7],
    )

    private fun rampFor(shell: Int): MimiPrintColors {
        return APPROVED_CARTRIDGE_SHELL_COLORS
            .firstOrNull { it.argb == shell }
            ?.id
            ?.let(printRamps::get)
            ?: run {
                // Shells without an approved ramp get one derived from their hue.
                val hsv = FloatArray(3)
                // tint keeps this hue, scales the shell's saturation and sets brightness outright.
                // Ink keeps 95% of the saturation at brightness 0.42, while the three background
                // tones are near-white with 6–20% of it.
                Color.colorToHSV(shell, hsv)

                fun tint(saturation: Float, brightness: Float) = Color.HSVToColor(
                    floatArrayOf(
                        hsv[0],
                        hsv[1] * saturation,
                        brightness,
                    ),
                )

                MimiPrintColors(
                    center = tint(0.06f, 0.99f),
                    edge = tint(0.12f, 0.96f),
                    paper = tint(0.20f, 0.91f),
                    ink = tint(0.95f, 0.42f),
                )
            }
    }
}
