package com.melravia.app

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import com.melravia.app.ocr.CtcDecode
import com.melravia.app.ocr.OcrEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.FloatBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Text reading through ONNX Runtime and OpenCV, on three small models of the shapes OcrEngine
 * reads (src/test/ocr-models, written by make_models.py there): detection marks dark pixels,
 * recognition reads "B" for blue and "R" for red columns.
 */
@RunWith(RobolectricTestRunner::class)
class OcrTextReadingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun readsEachTitleBoxOffACoverInReadingOrder() {
        val picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 40 until 160) for (y in 80 until 120) picture.setPixel(x, y, Color.BLUE)
        for (x in 240 until 360) for (y in 80 until 120) picture.setPixel(x, y, Color.RED)
        val cover = File(app.cacheDir, "cover.png")
        cover.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val lines = OcrEngine(withModels()).use { it.recognize(cover) }

        assertEquals(listOf("B", "R"), lines.map { it.text })
        val (blue, red) = lines
        assertTrue("$blue", blue.left <= 40 && blue.right >= 160 && blue.top <= 80 && blue.bottom >= 120 && blue.right < 240)
        assertTrue("$red", red.left > 160 && red.left <= 240 && red.right >= 360 && red.top <= 80 && red.bottom >= 120)
    }

    @Test
    fun decodesGreedilyCollapsingRepeatsAndDroppingBlanks() {
        val alphabet = arrayOf("", "B", "R", " ")
        // Two outputs of four steps each, read one after the other from one buffer.
        val buffer = FloatBuffer.wrap(floatArrayOf(
            .1f, .8f, .05f, .05f, // B
            .1f, .6f, .2f, .1f, //   B again: collapsed
            .7f, .1f, .1f, .1f, //   blank
            .1f, .9f, 0f, 0f, //     B after a blank: kept
            .9f, .05f, .05f, 0f, //  blank throughout
            .9f, .05f, .05f, 0f,
            .9f, .05f, .05f, 0f,
            .9f, .05f, .05f, 0f,
        ))

        val first = CtcDecode.decode(buffer, 4, 4, alphabet)
        val second = CtcDecode.decode(buffer, 4, 4, alphabet)

        assertEquals("BB", first.text)
        assertEquals(.85, first.score, 1e-6)
        assertEquals("", second.text)
        assertEquals(0.0, second.score, 0.0)
        assertEquals(0, buffer.remaining())
    }

    /** The application with an asset path holding the models under cover-ocr/. */
    private fun withModels(): ContextWrapper {
        val models = File(System.getProperty("basedir") ?: ".", "src/test/ocr-models")
        val apk = File(app.cacheDir, "cover-ocr.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            OcrEngine.MODELS.forEach { name ->
                zip.putNextEntry(ZipEntry("assets/cover-ocr/$name"))
                zip.write(File(models, name).readBytes())
                zip.closeEntry()
            }
        }
        val assets = AssetManager()
        assets.addAssetPath(apk.path)
        return object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
    }
}
