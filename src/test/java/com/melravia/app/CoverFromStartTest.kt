/*
 * Three Robolectric tests start from the home screen and follow a cover to the shelf. The first
 * uses a single image returned from the image picker, the second a multi-image pick paired by hand
 * in the batch panel, and the third a cover download that ends in a NETWORK failure with no cover
 * set. Picker results are answered through the activity's shadow. Each step that waits on
 * background work polls with idleUntil before checking the library, the shelf or the cover stores.
 */
package com.melravia.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Covers from the home: a game's own image, the local cover batch and the cover download. */
@RunWith(RobolectricTestRunner::class)
class CoverFromStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun anImageChosenForAGameBecomesItsCoverOnTheShelf() {
        val home = startHomeWithPickedRom().get()
        // single fails the test unless the picked ROM is the library's only game.
        val game = GameLibrary(app).all().single()
        home.chooseCover(game.id)
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals("image/*", picker.intent.type)
        // The picker started for a result is answered as the system would answer it: RESULT_OK,
        // with the chosen image's file URI as the data.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("Cover.png", 0x3060C0))))

        idleUntil { GameLibrary(app).findById(game.id)?.customCoverPath != null }
        val cover = requireNotNull(GameLibrary(app).findById(game.id)).customCoverPath
        assertTrue(CoverStorage.isUsable(cover))
        // The library gets the path first; the shelf is awaited separately until it shows the same
        // file.
        idleUntil { shelfOf(home).single().coverFilePath == cover }
    }

    @Test
    fun aCoverBatchOpenedFromTheHomeSavesThePairedImagesOntoTheShelf() {
        val library = GameLibrary(app)
        val sun = library.add(Uri.parse("file:///roms/golden-sun.gba"), "Golden Sun")
        val fusion = library.add(Uri.parse("file:///roms/metroid-fusion.gba"), "Metroid Fusion")
        val home = startEmptyHome()
        home.openLocalCoverBatch()
        // The panel opened by openLocalCoverBatch is the most recent dialog.
        val panel = ShadowDialog.getLatestDialog()
        panel.press("cover.batch.choose")
        val picker = shadowOf(home).nextStartedActivityForResult
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val images = listOf("Golden Sun.png" to 0x3060C0, "Metroid Fusion.png" to 0xC03030, "Holiday.png" to 0x30A040)
            .map { (name, color) -> Uri.fromFile(image(name, color)) }
        // A multiple pick comes back as ClipData rather than as data: the first URI starts the
        // clip and the rest are added in order.
        val picked = ClipData.newRawUri(null, images[0]).apply { images.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().also { it.clipData = picked })

        // The names are not matched in this release: the user pairs the two by hand.
        val batch = LocalCoverBatchCoordinator.get(app)
        idleUntil { batch.current().let { !it.busy && it.batch?.phase == LocalCoverPhase.PAIRING } }
        // Items are keyed by the single file name each one carries.
        val items = requireNotNull(batch.current().batch).items.associateBy { it.names.single() }
        listOf("Golden Sun.png" to sun, "Metroid Fusion.png" to fusion).forEach { (name, game) ->
            panel.press("cover.image.${items.getValue(name).id}")
            panel.press("cover.match.${game.id}")
            // Each pairing is awaited so that the next presses act on the updated batch.
            idleUntil { batch.current().batch?.items?.single { it.id == items.getValue(name).id }?.target?.id == game.id }
        }
        panel.press("cover.batch.finish")
        idleUntil { batch.current().let { !it.busy && it.batch?.finished == true } }
        // Done closes the panel, while the coordinator keeps the finished batch read just below.
        panel.press("cover.batch.done")

        assertFalse(panel.isShowing)
        assertEquals(2, batch.current().batch?.savedCount)
        // Holds the shelf's cover path for each game, to compare with what the library holds.
        val shelved = shelfOf(home).associate { it.gameId to it.coverFilePath }
        listOf(sun, fusion).forEach { game ->
            val cover = requireNotNull(GameLibrary(app).findById(game.id)).customCoverPath
            assertTrue(CoverStorage.isUsable(cover))
            assertEquals(cover, shelved[game.id])
        }
    }

    @Test
    fun downloadingACoverEndsInTheLocalCoversOnlyAnswer() {
        // A game the catalog knows by its code, on an unmetered network: the flow gets as far as the download.
        val home = startHomeWithPickedRom(ImportRulesTest.rom("SAMPLE", "Z01E", fill = 5)).get()
        // A connected, available Wi-Fi network is reported so that the download is attempted.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val game = GameLibrary(app).all().single()
        home.downloadCover(game.id)

        val attempts = CoverAttemptStore(app)
        // The download ends in the background, so the test waits until the attempt store holds a
        // failure for the game's current entry.
        idleUntil { attempts.currentFailure(requireNotNull(GameLibrary(app).findById(game.id))) != null }
        val failure = requireNotNull(attempts.currentFailure(requireNotNull(GameLibrary(app).findById(game.id))))
        assertEquals(CoverFailureKind.NETWORK, failure.kind)
        // The summary is passed as the assertion message, so a mismatch shows the text that was
        // received.
        assertTrue(failure.summary, failure.summary.contains("本版本支持选择本地封面"))
        // The flow state stored for the game equals the policy's local-cover state.
        assertEquals(ReleasePrivacyPolicy.localCoverState(), CoverFlowStore(app).get(game.id))
        assertNull(GameLibrary(app).findById(game.id)?.customCoverPath)
    }

    private fun image(name: String, color: Int): File {
        // Unlike the batch test's helper, this one sets the alpha byte to 0xFF itself, so callers
        // pass only the colour.
        val picture = Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt() or color) }
        return File(app.cacheDir, "images/$name").also { file ->
            file.parentFile!!.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
