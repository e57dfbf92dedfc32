package com.melravia.app

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.melravia.app.ocr.CtcDecode
import com.melravia.app.ocr.OcrEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.FloatBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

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
        val picture = BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 400, 200)
            color = Color.RED; fillRect(240, 80, 120, 40)
            color = Color.BLUE; fillRect(40, 80, 120, 40)
            dispose()
        }
        val cover = File(app.cacheDir, "cover.png").also { ImageIO.write(picture, "png", it) }

        val lines = OcrEngine(withModels()).use { it.recognize(cover) }

        assertEquals(listOf("B", "R"), lines.map { it.text })
        assertTrue(lines.all { it.confidence > .9 })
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
