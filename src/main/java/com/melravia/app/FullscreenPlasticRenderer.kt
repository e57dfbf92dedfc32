/*
 * Paints a moulded-plastic handheld shell onto a canvas in three passes: a per-pixel shaded body
 * bitmap, then (landscape only) a dark bezel around the screen, then a 7×7 speaker-hole grille.
 * drawMouldedSurface builds the body from a rounded-rectangle distance test, a fixed light
 * direction and fixed-seed noise, so the grain is identical on every call. shade darkens the
 * pigment for the bezel shadow and the holes. Every size scales with u.
 */
package com.melravia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.random.Random

object FullscreenPlasticRenderer {

    /**
     * bounds is the whole shell; screen is read only in landscape, to place the bezel; portrait
     * defaults to true when the shell is taller than wide.
     */
    fun draw(
        canvas: Canvas,
        bounds: RectF,
        screen: RectF,
        u: Float,
        pigment: Int,
        portrait: Boolean = bounds.height() > bounds.width(),
        cornerRadius: Float = FullscreenChassisRenderer.outerCornerRadius(bounds)
    ) {
        // One Paint serves every pass, so the shader is cleared after the gradient fill; otherwise
        // later color-only fills would keep painting the gradient.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        drawMouldedSurface(canvas, bounds, u, p, pigment, cornerRadius)

        if (!portrait) {
            val d = FullscreenSkin.landscapeBezel(DeltaSkinRect(screen.left, screen.top, screen.width(), screen.height()), u)
            val bezel = RectF(d.left, d.top, d.right, d.bottom)
            p.color = shade(pigment, 0.56f)
            // Drop shadow: the bezel grown by 3u on every side and moved down 2u, drawn first so
            // the gradient bezel covers all but its lower edge.
            canvas.drawRoundRect(RectF(bezel).apply { inset(-3f * u, -3f * u); offset(0f, 2f * u) }, 20f * u, 20f * u, p)
            p.shader = LinearGradient(0f, bezel.top, 0f, bezel.bottom, Color.rgb(55, 62, 66), Color.rgb(29, 39, 43), Shader.TileMode.CLAMP)
            canvas.drawRoundRect(bezel, 18f * u, 18f * u, p)
            p.shader = null
            // Insetting by 1.1u leaves a thin gradient rim around the flat inner fill.
            bezel.inset(1.1f * u, 1.1f * u)
            p.color = Color.rgb(35, 42, 47)
            canvas.drawRoundRect(bezel, 16f * u, 16f * u, p)
        }

        // Landscape X is measured from canvas x = 0, not from bounds.left.
        val grilleX = if (portrait) bounds.right - 85f * u else 90f * u
        val grilleY = if (portrait) bounds.bottom - 53f * u else bounds.bottom - 65f * u
        // 49 holes on a 4.1u pitch. Each gets a translucent light oval reaching 1.7u below its
        // centre, then a dark dot on top. Example: pigment red 200 gives highlight red 80 +
        // 200·0.6 = 200.
        for (r in 0 until 7) for (col in 0 until 7) {
            val x = grilleX + col * 4.1f * u
            val y = grilleY + r * 4.1f * u
            p.color = Color.argb(70, (80 + Color.red(pigment) * 0.6f).toInt(), (80 + Color.green(pigment) * 0.6f).toInt(), (80 + Color.blue(pigment) * 0.6f).toInt())
            canvas.drawOval(RectF(x - 1.05f * u, y - 0.5f * u, x + 1.05f * u, y + 1.7f * u), p)
            p.color = shade(pigment, 0.45f); canvas.drawOval(RectF(x - u, y - u, x + u, y + u), p)
        }
    }

    /**
     * Scales each channel by value, so values below 1 darken; the result is always opaque because
     * the source alpha is dropped.
     */
    private fun shade(color: Int, value: Float): Int =
        Color.rgb((Color.red(color) * value).toInt(), (Color.green(color) * value).toInt(), (Color.blue(color) * value).toInt())

    /**
     * Pixel coordinates run from 0 over width and height rounded up, and the bitmap is stretched
     * into shell. band is the bevel depth in pixels.
     */
    private fun drawMouldedSurface(c: Canvas, shell: RectF, u: Float, p: Paint, pigment: Int, radius: Float) {
        val w = ceil(shell.width().toDouble()).toInt()
        val h = ceil(shell.height().toDouble()).toInt()
        val pixels = IntArray(w * h)
        val band = 14f * u
        val rr = Color.red(pigment).toFloat()
        val rg = Color.green(pigment).toFloat()
        val rb = Color.blue(pigment).toFloat()
        // Fixed seed: the noise pattern repeats exactly on every redraw.
        val rng = Random(1998)
        // Equals the line-102 specular term for a flat normal (normalZ = 1, no tilt), so the flat
        // interior matches the inner edge of the bevel.
        val specularConcentration = 32f * 0.933f.pow(38)
        for (py in 0 until h) for (px in 0 until w) {
            val x = px.toFloat()
            val y = py.toFloat()
            // Fast path for pixels inside either of two crossing rectangles that clear both the
            // corners and the bevel band; they are shaded as flat plastic.
            val interior = x > radius + 1f && x < w - radius - 1f && y > band + 1f && y < h - band - 1f || y > radius + 1f && y < h - radius - 1f && x > band + 1f && x < w - band - 1f
            var inside: Float
            var diffuse: Float
            var frontSpecular: Float
            if (interior) {
                inside = band + 1f
                diffuse = 0.79f; frontSpecular = specularConcentration
            } else {
                val cx = w / 2f
                val dx = x - cx
                val cy = h / 2f
                val dy = y - cy
                // ox and oy are how far the pixel lies beyond the rectangle of corner-circle
                // centres; both are negative deep inside.
                val ox = abs(dx) - (cx - radius)
                val oy = abs(dy) - (cy - radius)
                val ax = max(ox, 0f)
                val ay = max(oy, 0f)
                val outside = kotlin.math.sqrt((ax * ax + ay * ay).toDouble()).toFloat()
                // Signed depth from the rounded edge, negative outside. Example: 100×100 with
                // radius 10: pixel (50,5) gives oy = 5, ox = -40, outside = 5, inside = 10 - 5 - 0
                // = 5.
                inside = radius - outside - min(max(ox, oy), 0f)
                // t is 0 at the edge and reaches 1 once the pixel is a full band deep.
                val t = (inside / band).coerceIn(0f, 1f)
                if (t == 1f) {
                    diffuse = 0.79f; frontSpecular = specularConcentration
                } else {
                    // Rounded edge: tilt the surface normal towards the outer rim.
                    val arc = 1f - t
                    // At the very edge arc = 1, so normalZ = 0 and the normal lies flat and points
                    // outward.
                    val normalZ = kotlin.math.sqrt(max(0f, 1f - arc * arc).toDouble()).toFloat()
                    // In corners the normal follows the vector from the corner centre. Along
                    // straight sides outside is 0, so the axis with the larger overshoot is used
                    // instead.
                    val normalX = (if (outside > 0f) ax / outside else if (ox > oy) 1f else 0f) * sign(dx) * arc
                    val normalY = (if (outside > 0f) ay / outside else if (oy >= ox) 1f else 0f) * sign(dy) * arc
                    val mirroredX = -normalX
                    // Light comes from the upper left: normals facing left (mirroredX > 0) or up
                    // (normalY < 0) brighten.
                    diffuse = max(0f, 0.38f * mirroredX - 0.48f * normalY + normalZ * 0.79f)
                    frontSpecular = max(0f, mirroredX * 0.2f - normalY * 0.3f + normalZ * 0.933f).pow(38) * 32f
                }
            }
            // Adds a gradient from +8 at the top-left down to 0 at the bottom-right.
            val diag = (1f - y / h) * 5f + (1f - x / w) * 3f
            val noise = (rng.nextFloat() - 0.5f) * 2.8f
            // The outer 1.1u ring is darkened to 64% to outline the shell.
            val rim = if (inside < 1.1f * u) 0.64f else 1f
            // Brightness factor between 0.64 and 1.0, before the rim factor; a flat surface
            // (diffuse 0.79) gives about 0.924.
            val body = (diffuse * 0.36f + 0.64f) * rim
            // Pixels outside the rounded shape stay transparent, so the corners show whatever lies
            // beneath.
            pixels[py * w + px] = if (inside < 0f) Color.TRANSPARENT else Color.rgb(
                (rr * body + frontSpecular + diag + noise).toInt().coerceIn(0, 255),
                (rg * body + frontSpecular + diag + noise).toInt().coerceIn(0, 255),
                (rb * body + frontSpecular + diag + noise).toInt().coerceIn(0, 255)
            )
        }
        val bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        c.drawBitmap(bitmap, null, shell, p)
        // The bitmap is drawn only once, so it is released straight away.
        bitmap.recycle()
    }
}
