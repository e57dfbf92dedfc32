/*
 * Renders a two-cartridge shelf through SingleEngineCartridgeLayer in a Robolectric activity, with
 * the second cartridge selected. The test waits for one presented frame, then inspects the
 * offscreen surface's private fields by reflection. It checks that the selected cartridge carries
 * its own cover texture while the other gets a default cover binding. It also checks that the
 * shell tint equals the chosen colour converted from sRGB to linear.
 */
package com.melravia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import com.google.android.filament.Engine
import com.google.android.filament.Texture
import com.google.android.filament.gltfio.FilamentAsset
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CartridgeShelfLayerTest {
    /**
     * Reads a private field by reflection; the cast is unchecked, so a wrong type fails only where
     * the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun layerPresentsSelectedCartridgeWithItsCoverAndShellColour() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cover = File(activity.cacheDir, "b.png")
        // A 64x40 solid red PNG serves as b's cover file.
        cover.outputStream().use { out ->
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        val model = "models/melravia-gba-cartridge-production.glb"
        val shell = 0xFF3366CC.toInt()
        val games = listOf(
            CartridgeRenderSpec("a", model, "embedded"),
            CartridgeRenderSpec("b", model, "embedded", coverFilePath = cover.path, shellColor = shell),
        )
        // Index 1 selects b, the cartridge with both a cover and a shell colour.
        val layer = SingleEngineCartridgeLayer(activity, games, initialSelectedIndex = 1)
        activity.setContentView(layer, ViewGroup.LayoutParams(1280, 720))
        layer.startRendering()
        layer.submitFrame(games, 1, progress = 0f, motion = 0f, idleFloat = 0f, overlayVisible = false)
        val surface = layer.transitionCaptureSurface as OffscreenCartridgeSurface
        var presented = false
        // The flag is set only after a frame is presented, and the looper is advanced by one
        // simulated second to get there.
        surface.runAfterNextPresentedFrame { presented = true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertTrue(presented)
        assertEquals("b", surface.snapshotHostState().selectedGameId)
        val engine = surface.field<Engine>("engine")
        // Maps each game id to its loaded asset through the surface's private slot list.
        val assets = surface.field<List<Any>>("slots").associate {
            it.field<CartridgeRenderSpec>("renderSpec").gameId to it.field<FilamentAsset>("asset")
        }
        val selected = assets.getValue("b")
        val label = selected.instance.materialInstances.single { it.name == "gblabel" }
        assertTrue(label.getParameter("baseColorMap") is Texture)
        // b's own cover file is bound; a has none and gets the generated default cover.
        val defaults = surface.field<Map<FilamentAsset, Any>>("defaultCoverBindings")
        assertFalse(selected in defaults)
        assertTrue(assets.getValue("a") in defaults)

        val renderables = engine.renderableManager
        // Entities without a renderable give instance 0 and are skipped; every primitive's
        // material instance is collected from the rest.
        val bound = selected.entities.map(renderables::getInstance).filter { it != 0 }.flatMap { instance ->
            (0 until renderables.getPrimitiveCount(instance)).map { renderables.getMaterialInstanceAt(instance, it) }
        }
        // Exactly one distinct instance may carry a tint parameter.
        val tint = bound.distinct().mapNotNull { it.getParameter("tint") as? FloatArray }.single()
        // Each channel is converted from sRGB to linear; for example 0x33 / 255 = 0.2 becomes
        // ((0.2 + 0.055) / 1.055)^2.4 ≈ 0.0331.
        val expected = floatArrayOf(0x33 / 255f, 0x66 / 255f, 0xCC / 255f).map { c ->
            if (c <= 0.04045f) c / 12.92f else Math.pow((c + 0.055) / 1.055, 2.4).toFloat()
        }
        assertArrayEquals(expected.toFloatArray(), tint, 1e-4f)
        layer.release()
    }
}
