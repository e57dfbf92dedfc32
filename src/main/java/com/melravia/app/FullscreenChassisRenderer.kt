/*
 * Paints a device-like chassis behind a fullscreen screen area on an Android Canvas, with u as the
 * scale unit for every size. draw picks the chassis rectangle and, in portrait, a dark backdrop
 * and rounded clip. drawShell then fills it: it hands off entirely to FullscreenPlasticRenderer
 * when the body has a plastic pigment. Otherwise it layers gradients, an optional iridescent
 * finish, seeded grain, two rim strokes and, in landscape only, a bezel cutout around the screen
 * taken from FullscreenSkin. One Paint is reused throughout, so each step sets what it needs and
 * clears its shader afterwards.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.min
import kotlin.random.Random

class FullscreenChassisRenderer {
    /**
     * Reused for every fill and stroke in drawShell, so its style, colour, shader and stroke width
     * carry over between steps unless set again.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun draw(
        canvas: Canvas,
        window: RectF,
        screen: RectF,
        u: Float,
        body: FullscreenTheme.Body,
        controlPanel: RectF? = null,
    ) {
        // Portrait applies when a control panel rect is passed or the window is taller than wide;
        // for example, 1080x2340 is portrait, and 2340x1080 is landscape unless a panel is given.
        val portraitChassis = controlPanel != null || window.height() > window.width()
        // Landscape uses the whole window. Portrait uses the given panel, or else a strip 408u
        // tall at the window bottom; with u = 2.5 that strip is 1020 px.
        val chassis = if (!portraitChassis) window else controlPanel
            ?: RectF(window.left, window.bottom - 408f * u, window.right, window.bottom)
        // The radius is capped at half the chassis height so a short strip never gets corners
        // larger than a half-circle; a window 1080 px on its short side gives 162 before capping.
        val radius = outerCornerRadius(window).coerceAtMost(chassis.height() / 2f)
        // Saved before the portrait clip so that restoreToCount in the finally block removes the
        // clip even if painting throws.
        val save = canvas.save()
        if (portraitChassis) {
            // The whole window is filled dark first, so the parts outside the rounded chassis clip
            // stay dark.
            canvas.drawRect(window, Paint().apply { color = Color.rgb(10, 13, 16) })
            canvas.clipPath(Path().apply { addRoundRect(chassis, radius, radius, Path.Direction.CW) })
        }
        try {
            drawShell(canvas, chassis, screen, u, body, portraitChassis, radius)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    /**
     * radius drives the inset rim strokes, and portraitShell skips the landscape screen cutout.
     */
    private fun drawShell(
        canvas: Canvas,
        bounds: RectF,
        screen: RectF,
        u: Float,
        body: FullscreenTheme.Body,
        portraitShell: Boolean,
        radius: Float,
    ) {
        // A plastic pigment replaces all the layered painting below, including the rims and the
        // cutout.
        if (body.plasticPigment != null) {
            FullscreenPlasticRenderer.draw(canvas, bounds, screen, u, body.plasticPigment, portraitShell, radius)
            return
        }
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        // A vertical three-stop gradient from body.top to body.bottom, with body.middle at 46% of
        // the height.
        paint.shader = LinearGradient(0f, bounds.top, 0f, bounds.bottom,
            intArrayOf(body.top, body.middle, body.bottom), floatArrayOf(0f, 0.46f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(bounds, paint)
        // A faint warm radial highlight centred 22% across the top edge, with a radius of 75% of
        // the width, fading to transparent.
        paint.shader = RadialGradient(bounds.left + bounds.width() * 0.22f, bounds.top,
            bounds.width() * 0.75f, intArrayOf(Color.argb(35, 238, 231, 212), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        canvas.drawRect(bounds, paint)
        paint.shader = null

        // Iridescent bodies are overpainted with a dark diagonal gradient, then a translucent band
        // along the opposite diagonal that peaks at about 44%.
        if (body == FullscreenTheme.Body.IRIDESCENT) {
            paint.shader = LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                intArrayOf(Color.rgb(28, 30, 34), Color.rgb(16, 18, 22), Color.rgb(9, 11, 14)),
                floatArrayOf(0f, 0.48f, 1f), Shader.TileMode.CLAMP)
            canvas.drawRect(bounds, paint)
            paint.shader = LinearGradient(bounds.left, bounds.bottom, bounds.right, bounds.top,
                intArrayOf(Color.TRANSPARENT, Color.argb(3, 145, 158, 180), Color.argb(22, 170, 184, 190),
                    Color.argb(5, 160, 143, 173), Color.TRANSPARENT),
                floatArrayOf(0f, 0.34f, 0.44f, 0.50f, 0.62f), Shader.TileMode.CLAMP)
            canvas.drawRect(bounds, paint)

            // The coloured stroke is inset 6u, and its radius shrinks by the same inset, clamped
            // at zero, so it follows the outer corners.
            val innerBounds = RectF(bounds).apply { inset(6f * u, 6f * u) }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.4f * u
            paint.shader = LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                intArrayOf(Color.argb(90, 102, 151, 158), Color.argb(40, 103, 110, 143),
                    Color.argb(65, 151, 133, 110), Color.argb(75, 119, 97, 145)),
                floatArrayOf(0f, 0.38f, 0.70f, 1f), Shader.TileMode.CLAMP)
            val innerRadius = (radius - 6f * u).coerceAtLeast(0f)
            canvas.drawRoundRect(innerBounds, innerRadius, innerRadius, paint)
            paint.shader = null
            paint.style = Paint.Style.FILL
            // The fixed seed gives the same streaks on every redraw, so they don't flicker.
            val streak = Random(712)
            paint.strokeWidth = 0.18f * u
            // Four streaks per u of height: a 1020 px strip with u = 2.5 gets 1632 faint
            // horizontal lines, each 12u to 77u long and cut off at the right edge.
            repeat((bounds.height() / u * 4f).toInt()) {
                val y = bounds.top + streak.nextFloat() * bounds.height()
                val x = bounds.left + streak.nextFloat() * bounds.width()
                paint.color = Color.argb(3 + streak.nextInt(5), 175, 182, 190)
                canvas.drawLine(x, y, min(bounds.right, x + (12f + streak.nextFloat() * 65f) * u), y, paint)
            }
        }

        // The fixed seed fixes the grain pattern. Specks split roughly evenly between faint white
        // and faint black, and the white ones are dimmer on iridescent bodies.
        val random = Random(2708)
        paint.strokeWidth = 0.45f * u
        // One speck per 24 px² of area, capped at 160,000; a 2340x1080 chassis gets 105,300.
        val pixels = (bounds.width() * bounds.height() / 24f).toInt().coerceAtMost(160_000)
        repeat(pixels) {
            paint.color = if (random.nextBoolean())
                Color.argb(if (body == FullscreenTheme.Body.IRIDESCENT) 5 else 15, 255, 255, 255)
            else Color.argb(18, 0, 0, 0)
            canvas.drawPoint(bounds.left + random.nextFloat() * bounds.width(),
                bounds.top + random.nextFloat() * bounds.height(), paint)
        }

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.2f * u
        paint.color = Color.argb(105, 17, 24, 27)
        // A dark rim inset 5u comes first, then a light rim 1.8u further in; each radius is
        // reduced by its inset and clamped at zero.
        val rimBounds = RectF(bounds).apply { inset(5f * u, 5f * u) }
        val rimRadius = (radius - 5f * u).coerceAtLeast(0f)
        canvas.drawRoundRect(rimBounds, rimRadius, rimRadius, paint)
        paint.strokeWidth = 0.7f * u
        paint.color = Color.argb(85, 235, 239, 230)
        // On iridescent bodies this gradient shader overrides the light rim colour set above.
        if (body == FullscreenTheme.Body.IRIDESCENT) {
            paint.shader = LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                intArrayOf(Color.rgb(76, 91, 97), Color.rgb(38, 42, 50), Color.rgb(82, 73, 84)),
                null, Shader.TileMode.CLAMP)
        }
        rimBounds.inset(1.8f * u, 1.8f * u)
        val lightRimRadius = (rimRadius - 1.8f * u).coerceAtLeast(0f)
        canvas.drawRoundRect(rimBounds, lightRimRadius, lightRimRadius, paint)
        paint.shader = null
        paint.style = Paint.Style.FILL

        // Portrait shells end here; the screen cutout is drawn only in landscape.
        if (portraitShell) return

        // The cutout comes from FullscreenSkin's landscape bezel for the screen rect and u, copied
        // into a RectF for drawing.
        val cutout = FullscreenSkin.landscapeBezel(
            DeltaSkinRect(screen.left, screen.top, screen.width(), screen.height()), u
        ).let { RectF(it.left, it.top, it.right, it.bottom) }
        paint.color = Color.rgb(31, 38, 41)
        // A shadow ring 3u larger than the cutout and shifted 2u down is drawn first, then the
        // ramp face, then a dark inner face inset 2u, with radii stepping down from 19u to 17u to
        // 15u.
        canvas.drawRoundRect(RectF(cutout).apply {
            inset(-3f * u, -3f * u)
            offset(0f, 2f * u)
        }, 19f * u, 19f * u, paint)
        // The ramp starts darker on iridescent bodies and ends at the same dark colour for every
        // body.
        val rampTop = if (body == FullscreenTheme.Body.IRIDESCENT) Color.rgb(73, 80, 87)
        else Color.rgb(123, 132, 135)
        paint.shader = LinearGradient(0f, cutout.top, 0f, cutout.bottom,
            rampTop, Color.rgb(27, 33, 36), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(cutout, 17f * u, 17f * u, paint)
        paint.shader = null
        paint.color = Color.rgb(13, 17, 20)
        // cutout is inset in place here, which is harmless because it isn't used afterwards.
        canvas.drawRoundRect(cutout.apply { inset(2f * u, 2f * u) }, 15f * u, 15f * u, paint)
    }

    companion object {
        /**
         * 15% of the shorter side; for example, 1080x2340 gives 162.
         */
        fun outerCornerRadius(bounds: RectF): Float = minOf(bounds.width(), bounds.height()) * 0.15f

        /**
         * Fills from the top of bounds down to the bottom edge of the skin's portrait bezel, then
         * draws a faint 0.65u divider along that edge.
         */
        fun drawPortraitBezel(canvas: Canvas, bounds: RectF, screen: RectF, u: Float) {
            val skinBezel = FullscreenSkin.portraitBezel(
                DeltaSkinRect(screen.left, screen.top, screen.width(), screen.height()), u
            )
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(10, 13, 16) }
            canvas.drawRect(bounds.left, bounds.top, bounds.right, skinBezel.bottom, paint)
            paint.color = Color.argb(65, 10, 16, 20)
            paint.strokeWidth = u * 0.65f
            canvas.drawLine(bounds.left, skinBezel.bottom, bounds.right, skinBezel.bottom, paint)
        }
    }
}
