/*
 * Tests cartridge material rules in three areas. Material presets and tuning must respect the
 * alpha and transmission limits. Appearance strings must decode and the store must write only real
 * changes. The two Filament shell appearances must bind, swap and release material instances on a
 * cartridge model loaded from assets. Rendering tests create a Filament Engine and load the
 * cartridge model through gltfio. primitiveInstance reads back the instance bound where a named
 * glTF material was, so the tests can see replacements.
 */
package com.melravia.app

import android.graphics.Color
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.UbershaderProvider
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CartridgeMaterialRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun presetsLoadAndTuningKeepsAlphaAndTransmissionRules() {
        // Every preset's alpha must lie within 0 to 1.
        assertTrue(CartridgeShellMaterial.entries.all { it.alpha in 0f..1f })
        val resin = CartridgeShellMaterial.FROSTED_RESIN.parameters
        val tuned = resin.withTuning(MaterialTuning(MaterialTuningParameter.TRANSPARENCY, 0.25f))
        // Transparency 0.25 gives alpha 1 - 0.25 = 0.75 and switches the material to translucent.
        assertEquals(0.75f, tuned.alpha)
        assertEquals(MaterialRenderMode.TRANSLUCENT, tuned.renderMode)
        // No transparency turns the resin opaque, which transmission forbids.
        assertThrows(IllegalArgumentException::class.java) {
            resin.withTuning(MaterialTuning(MaterialTuningParameter.TRANSPARENCY, 0f))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A roughness tuning of 0 is rejected when the tuning is constructed, before it is
            // applied to anything.
            MaterialTuning(MaterialTuningParameter.ROUGHNESS, 0f)
        }
        // Both tunings write roughness; the later one wins.
        val metal = CartridgeShellMaterial.BRUSHED_METAL.parameters.withTunings(
            linkedMapOf(
                MaterialTuningParameter.ROUGHNESS to 0.3f,
                MaterialTuningParameter.METAL_HIGHLIGHT_SOFTNESS to 0.5f,
            ),
        )
        // linkedMapOf keeps insertion order, so softness 0.5 is applied after roughness 0.3 and is
        // the value kept.
        assertEquals(0.5f, metal.roughness)
    }

    @Test
    fun appearanceLookupFallsBackAndStoreWritesOnlyApprovedChanges() {
        // An unknown colour keeps the decoded material but falls back to the default shell colour.
        val laser = CartridgeAppearance.decode("1|no-such-colour|laser-film")
        assertEquals(CartridgeShellMaterial.LASER_FILM, laser.material)
        assertEquals(DEFAULT_CARTRIDGE_SHELL_COLOR, laser.color)
        // With 2 instead of 1 in the first field, a string decodes to the default appearance, even
        // with a known colour and material.
        assertEquals(CartridgeAppearance(), CartridgeAppearance.decode("2|red|laser-film"))

        val writes = mutableListOf<Pair<String, String>>()
        // The store reads from a fixed map and records every write in writes.
        val store = CartridgeAppearanceStore({ mapOf("g" to "1|red|pixel-art") }) { id, value -> writes += id to value }
        assertEquals(CartridgeShellMaterial.PIXEL_ART, store.get("g").material)
        // Cyan is not an accepted shell colour.
        assertThrows(IllegalArgumentException::class.java) { store.setColor("g", Color.CYAN) }
        store.setMaterial("g", CartridgeShellMaterial.PIXEL_ART)
        // Setting the material the entry already has writes nothing.
        assertTrue(writes.isEmpty())
        store.setColor("g", null)
        // A null colour resets the entry to gray and writes the full encoded string once.
        assertEquals(listOf("g" to "1|gray|pixel-art"), writes)
        // For an id that already has an appearance, import initialization returns the same object
        // get does.
        assertSame(store.get("g"), store.initializeForImport("g"))
    }

    @Test
    fun lowQualityAppearanceBindsShellLabelAndSwitchesToPixelArt() {
        val engine = Engine.create()
        val asset = loadPlaceholderCartridge(engine)
        val appearance = LowQualityCartridgeAppearance(engine, app.assets)
        val red = 0xFFB74848.toInt()
        // The lambda reads the instance again on each call, because apply and release replace what
        // is bound.
        val shell = { primitiveInstance(engine, asset, "Cartrough") }

        appearance.apply(asset, red, CartridgeShellMaterial.BRUSHED_METAL)
        assertEquals("low-cartridge", shell().material.name)
        // Brushed metal binds the low-cartridge material with finish 1 and a grain texture.
        assertEquals(1f, shell().getParameter("finish"))
        assertTrue(shell().getParameter("grainMap") is Texture)
        val cover = Texture.Builder().build(engine)
        val sampler = TextureSampler(
            TextureSampler.MinFilter.LINEAR, TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.CLAMP_TO_EDGE,
        )
        // An empty texture is enough to check that bindCover puts it on the label's cover
        // parameter.
        assertTrue(appearance.bindCover(asset, cover, sampler))
        assertSame(cover, primitiveInstance(engine, asset, "gblabel").getParameter("cover"))

        appearance.apply(asset, red, CartridgeShellMaterial.PIXEL_ART)
        assertEquals("8-bit pixel cartridge", shell().material.name)
        assertTrue(appearance.setFoilSweep(asset, 0.5f))
        // The pixel-art shell never takes the sweep.
        assertNull(shell().getParameter("sweepProgress"))
        assertFalse(appearance.setFoilSweep(asset, 0.5f))

        // Release puts back the original glTF instance and its ubershader material.
        appearance.release(asset)
        assertEquals("Cartrough", shell().name)
        assertEquals("ubershader", shell().material.name)
    }

    @Test
    fun shellAppearanceTintsGltfShellUntilLaserFilmIsReadyThenBindsIt() {
        val engine = Engine.create()
        val asset = loadPlaceholderCartridge(engine)
        val changed = mutableListOf<FilamentAsset>()
        val appearance = CartridgeShellAppearance(engine) { changed += it }
        val gray = DEFAULT_CARTRIDGE_SHELL_COLOR

        // Another test in this JVM may have compiled the laser material already.
        val compiled = LaserFilmMaterial.createIfReady(engine) != null
        appearance.apply(asset, gray, CartridgeShellMaterial.LASER_FILM)
        if (!compiled) {
            // Until the laser material is compiled the glTF shell carries the pigment, at full alpha.
            val fallback = primitiveInstance(engine, asset, "Cartrough").getParameter("baseColorFactor") as FloatArray
            // Index 3 of baseColorFactor is alpha.
            assertEquals(1f, fallback[3])
        }
        // The change callback hears about the asset exactly once after apply.
        assertEquals(listOf(asset), changed)

        val ready = java.util.concurrent.CountDownLatch(1)
        LaserFilmMaterial.prepareAsync { ready.countDown() }
        // The test waits up to 10 seconds for the compile callback, then idles the main looper so
        // that queued work runs before the shell is checked.
        assertTrue(ready.await(10, java.util.concurrent.TimeUnit.SECONDS))
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val laser = primitiveInstance(engine, asset, "Cartrough")
        assertEquals("Laser foil", laser.material.name)
        assertTrue(appearance.setFoilSweep(asset, 0.4f))
        // Once laser film is bound, the sweep value lands on the shell's instance.
        assertEquals(0.4f, laser.getParameter("sweepProgress"))

        appearance.release(asset)
        // Release restores the ubershader instance here too.
        assertEquals("ubershader", primitiveInstance(engine, asset, "Cartrough").material.name)
    }

    private fun loadPlaceholderCartridge(engine: Engine): FilamentAsset {
        val bytes = app.assets.open("models/melravia-gba-cartridge-production.glb").use { it.readBytes() }
        // The !! fails the test if gltfio cannot build the asset.
        return AssetLoader(engine, UbershaderProvider(engine), EntityManager.get())
            .createAsset(ByteBuffer.wrap(bytes))!!
    }

    /** The instance now bound where the asset's glTF material [name] was. */
    private fun primitiveInstance(engine: Engine, asset: FilamentAsset, name: String): MaterialInstance {
        // The position in the asset's glTF instance list is used as the primitive index of its
        // single renderable, so a replaced instance is read where the named one was; single()
        // fails if the asset has more than one entity.
        val original = asset.instance.materialInstances.indexOfFirst { it.name == name }
        val renderables = engine.renderableManager
        val renderable = renderables.getInstance(asset.entities.single())
        return renderables.getMaterialInstanceAt(renderable, original)
    }
}
