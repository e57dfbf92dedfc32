/*
 * Drives the home activity under Robolectric the way a user adds games, and shares helpers with
 * other tests. startHomeWithPickedRom writes a generated ROM, resets the import coordinator,
 * starts LibraryDemoActivity, answers its ACTION_OPEN_DOCUMENT request with the file's uri, and
 * returns once the library holds a game and the home selects one. idleUntil advances the main
 * looper between checks, so a waited-for state that never comes fails the test instead of hanging
 * it.
 */
package com.melravia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartLibraryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aRomChosenInTheFilePickerIsAddedAndShownOnTheHome() {
        val home = startHomeWithPickedRom().get()
        // single() throws unless the library holds exactly one game, so this also checks that the
        // pick added one entry and no more.
        assertEquals(GameLibrary(context).all().single().id, home.homeRoot().selectedGameId())
    }

    @Test
    @Config(shadows = [PlayFromStartTest.PresentedFrames::class, PlayFromStartTest.CreatedSurfaces::class])
    fun aSecondGameAddedToAOneGameLibraryJoinsTheRenderedShelf() {
        AppSettingsStore(context).completeOnboarding()
        val home = startHomeWithPickedRom().get()
        // With onboarding already marked complete, the newest dialog after the pick is closed by
        // pressing its Done text before the home is drawn.
        ShadowDialog.getLatestDialog().press(UiStrings.get(context, R.string.ui_done))
        // The home's first frame (the system's part) starts the cartridge renderer for the one game.
        home.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        idleUntil { surfaceIn(home.homeRoot()) != null }

        // A different title, game code and fill from the first ROM, so the second pick brings a
        // file with different bytes.
        val second = File(context.cacheDir, "picked/Second.gba").apply { writeBytes(ImportRulesTest.rom("SECOND", "ASCE", fill = 3)) }
        home.showImportHome()
        val surface = ShadowDialog.getLatestDialog()
        // The two presses walk the import surface by its tagged entries, Add games and then Choose
        // a game file; the second one starts the file picker that is answered on the next line.
        surface.press("import.entry.${UiStrings.get(context, R.string.ui_add_games)}")
        surface.press("import.entry.${UiStrings.get(context, R.string.ui_choose_a_game_file)}")
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(second)))
        // The shelf renders both, frame after frame.
        idleUntil { shelfOf(home).size == 2 && surfaceIn(home.homeRoot()) != null }
        // Another half second of main-looper time lets more frames run, so the check below does
        // not rest only on the first moment two entries appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(GameLibrary(context).all().map { it.id }.toSet(), shelfOf(home).map { it.gameId }.toSet())
    }
}

/** Starts the home and adds one ROM through its file picker, as the user does; returns once the home shows a game. */
internal fun startHomeWithPickedRom(bytes: ByteArray = startTestRom()): ActivityController<LibraryDemoActivity> {
    val context = RuntimeEnvironment.getApplication()
    val rom = File(context.cacheDir, "picked/Start Test.gba")
    rom.parentFile!!.mkdirs()
    rom.writeBytes(bytes)
    NameOrganizationPreferences(context).remember(ImportNameChoice(ImportNameMode.KEEP, UiLanguage.ENGLISH))
    // One coordinator per process: each test starts with its own.
    ImportOperationCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val home = Robolectric.buildActivity(LibraryDemoActivity::class.java).setup()
    idleUntil { ImportOperationCoordinator.get(context).recoveryFinished }

    home.get().chooseRomFile()
    val picker = shadowOf(home.get()).nextStartedActivityForResult
    // The asserted action shows that the home asked the system document picker, so the result
    // delivered next answers that request.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    // The picker's part: the user chooses the ROM file.
    shadowOf(home.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(rom)))
    idleUntil { GameLibrary(context).all().isNotEmpty() && home.get().homeRoot().selectedGameId() != null }
    return home
}

/**
 * The home root is the first child of the first child of the content view; any change in that
 * nesting makes a cast here fail with ClassCastException.
 */
internal fun LibraryDemoActivity.homeRoot() =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as LibraryDemoRoot

internal fun idleUntil(condition: () -> Boolean) {
    // Up to 1000 rounds of 20 ms of main-looper time, about 20 s in all; the real 5 ms sleep gives
    // threads other than the main one time to run, since idleFor only runs the main looper's work.
    repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
    fail("condition not reached")
}

/** A 256 KiB GBA ROM whose header carries a title, a game code and a valid checksum. */
internal fun startTestRom(): ByteArray = ByteArray(256 * 1024) { (it * 7).toByte() }.also { rom ->
    "START TEST".padEnd(12, '\u0000').toByteArray().copyInto(rom, 0xA0)
    "ZSTE01".toByteArray().copyInto(rom, 0xAC)
    // The fixed value that the GBA header format requires at 0xB2.
    rom[0xB2] = 0x96.toByte()
    var sum = 0
    // The GBA header complement check: subtract each byte from 0xA0 to 0xBC, modulo 256, then 0x19
    // more. If those bytes summed to 0x10, sum ends at 0xF0 and the checksum byte is 0xD7.
    for (i in 0xA0..0xBC) sum = (sum - (rom[i].toInt() and 0xFF)) and 0xFF
    rom[0xBD] = ((sum - 0x19) and 0xFF).toByte()
}
