/*
 * Drives a local cover batch through LocalCoverBatchPanel under Robolectric. Three picked images
 * start the coordinator, and the batch reaches PAIRING with all three unmatched. Two are paired
 * with games by clicking tagged views, and finishing saves those two as library covers while the
 * third stays unsaved. The batch works off the main thread, so every check polls through runUntil,
 * and results are read back from a new GameLibrary and LocalCoverBatchStore.
 */
package com.melravia.app

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import com.melravia.app.ui.LocalCoverBatchPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The local cover batch as the panel drives it: images picked in the document picker reach
 * LocalCoverBatchCoordinator as LibraryDemoActivity hands them on, then the panel's own controls
 * pair, save and finish.
 */
@RunWith(RobolectricTestRunner::class)
class CoverBatchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pairsTwoPickedImagesWithTheirGamesSavesThemAndLeavesTheThird() {
        val library = GameLibrary(app)
        val sun = library.add(Uri.parse("file:///roms/golden-sun.gba"), "Golden Sun")
        val fusion = library.add(Uri.parse("file:///roms/metroid-fusion.gba"), "Metroid Fusion")
        // Two file names echo the game titles and one echoes neither; each image gets its own
        // colour.
        val images = listOf("Golden Sun.png" to 0x3060C0, "Metroid Fusion.png" to 0xC03030, "Holiday.png" to 0x30A040)
            .map { (name, color) -> image(name, 0xFF000000.toInt() or color) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val panel = LocalCoverBatchPanel(activity, {}, {}, {}, {})
        panel.show()
        val coordinator = LocalCoverBatchCoordinator.get(activity)
        coordinator.start(images.map(Uri::fromFile), null)

        // The app ships no text models: reading fails and the batch goes on to pairing by name.
        runUntil { coordinator.current().let { !it.busy && it.batch?.phase == LocalCoverPhase.PAIRING } }
        val received = requireNotNull(coordinator.current().batch)
        assertEquals(listOf("Golden Sun.png", "Metroid Fusion.png", "Holiday.png"), received.items.map { it.names.single() })
        // Each of the three picks has a path and a hash and was queued for reading.
        assertTrue(received.items.all { it.ocrQueued && it.path != null && it.hash != null })
        assertEquals(3, received.unmatched.size)

        fun itemFor(name: String) = received.items.single { it.names.single() == name }
        listOf(itemFor("Golden Sun.png") to sun, itemFor("Metroid Fusion.png") to fusion).forEach { (item, game) ->
            click(panel, "cover.image.${item.id}")
            click(panel, "cover.match.${game.id}")
            // Each pairing is awaited before the next starts, so the second pair of clicks cannot
            // overtake the first.
            runUntil { coordinator.current().batch?.items?.single { it.id == item.id }?.target?.id == game.id }
        }
        click(panel, "cover.batch.finish")
        runUntil { coordinator.current().let { !it.busy && it.batch?.finished == true } }

        val finished = requireNotNull(coordinator.current().batch)
        assertEquals(2, finished.savedCount)
        listOf(sun, fusion).forEach { game ->
            val cover = requireNotNull(GameLibrary(app).findById(game.id)).customCoverPath
            assertTrue(CoverStorage.isUsable(cover))
            // The saved cover is the same file the batch item prepared for that game.
            assertEquals(cover, finished.items.single { it.target?.id == game.id }.preparedPath)
        }
        val holiday = finished.items.single { it.names.single() == "Holiday.png" }
        assertEquals(false, holiday.saved)
        // Left unpaired by hand, the unrelated image ends unsaved with an unclear name as its
        // reason.
        assertEquals(LocalCoverReason.NAME_UNCLEAR, holiday.reason)
        assertNull(holiday.target)
        // The finished summary stays on the panel; a new batch may start (the store no longer blocks).
        runUntil { find(panel, "cover.batch.done") != null }
        assertEquals(false, LocalCoverBatchStore(app).blocksOtherWrites())
    }

    private fun image(name: String, color: Int): File {
        // A solid 96 by 128 PNG written to cacheDir/picked; the folder is created first, and PNG
        // output ignores the quality value.
        val picture = Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(app.cacheDir, "picked/$name").also { file ->
            file.parentFile!!.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Returns null until the panel's dialog has built a view with that tag.
     */
    private fun find(panel: LocalCoverBatchPanel, tag: String): View? =
        panel.getLayer().dialog.window!!.decorView.findViewWithTag(tag)

    private fun click(panel: LocalCoverBatchPanel, tag: String) {
        // Waits until the view exists and is enabled; performClick returns true only when a click
        // listener ran.
        runUntil { find(panel, tag)?.isEnabled == true }
        assertTrue(requireNotNull(find(panel, tag)).performClick())
    }

    /** The batch works on its own thread; the test waits while the main looper catches up. */
    private fun runUntil(condition: () -> Boolean) {
        // Runs up to 1000 rounds. In each, the condition is checked first, then the main looper's
        // clock advances 20 ms and the test sleeps 5 ms of real time so the worker thread can move
        // on.
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // The failure message carries the coordinator's current state.
        fail("condition not reached: ${LocalCoverBatchCoordinator.get(app).current()}")
    }
}
