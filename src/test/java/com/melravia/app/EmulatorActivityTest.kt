/*
 * Launches EmulatorActivity under Robolectric on an imported game and hands it a created, sized
 * game surface so the core starts. It then drives the game through tagged controls and the pause
 * dialog. The @Before step points the app's native library folder at the java.library.path entry
 * holding BundledMgba.LIBRARY_NAME and reports an ABI matching the host. One test saves, loads and
 * exits, then checks the stored session; the other feeds in a state the core refuses and checks
 * the fallback.
 */
package com.melravia.app

import android.app.Dialog
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest
import java.time.Duration

/**
 * Plays an imported game on the native stand-in (libmelravia_native.so) with the placeholder
 * mGBA core file the build makes, as LibraryDemoRoot launches it.
 */
@RunWith(RobolectricTestRunner::class)
class EmulatorActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test; first throws when no java.library.path entry holds the library, which
     * fails the setup.
     */
    @Before
    fun installBundledCore() {
        // The device's part: the APK's native library folder and the ABI the placeholder was built for.
        context.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path").orEmpty()
            .split(File.pathSeparator).first { File(it, BundledMgba.LIBRARY_NAME).isFile }
        val arm = System.getProperty("os.arch") in setOf("aarch64", "arm64")
        // ARM hosts report arm64-v8a, and all others report x86_64.
        ShadowBuild.setSupportedAbis(arrayOf(if (arm) "arm64-v8a" else "x86_64"))
    }

    @Test
    fun playsSavesToASlotAndReturnsWithTheSessionSaved() {
        val game = importGame()
        val activity = launch(game, "CONTINUE")
        // The game counts as started once the library records it as last played.
        runUntil { GameLibrary(context).lastPlayedGameId() == game.id }
        // Quick save names the slot it saved to, as the pause menu does.
        activity.window.decorView.findViewWithTag<View>("controller.save").performClick()
        // The toast text is the saved-to message formatted with slot 1.
        assertEquals(UiStrings.get(context, R.string.pause_saved_to_manual_save_value, 1), ShadowToast.getTextOfLatestToast())

        activity.onBackPressed()
        val pause = ShadowDialog.getLatestDialog()
        click(pause, "pause.save.progress")
        click(pause, "pause.slot.save")
        // Waits until slot 1 is stored as occupied.
        runUntil { SessionStorage(context, game.id, "mgba").slotInfo().first { it.slot == 1 }.occupied }
        // Back is sent as a down and an up event, since a dialog acts on back only when the key is
        // released after a tracked press.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { pause.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // A load closes the menu and says so; the menu opens again on its first page.
        click(pause, "pause.load.progress")
        click(pause, "pause.slot.load")
        // The load itself closes the pause dialog.
        runUntil { !pause.isShowing }
        assertEquals(UiStrings.get(context, R.string.ui_loaded), ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        click(pause, "pause.exit")
        runUntil { activity.isFinishing }

        assertTrue(GameTransitionHandoff.returning)
        val storage = SessionStorage(context, game.id, "mgba")
        assertTrue(storage.hasAutoState())
        // Exiting stored an automatic state and 32,768 bytes of canonical save RAM.
        assertEquals(32_768, storage.readCanonicalSaveRam()?.size)
        // The frame count is the number after the marker in the diagnostics text; a missing match
        // counts as zero and fails the check.
        val frames = Regex("帧 (\\d+)").find(RuntimeDiagnostics(context).read())?.groupValues?.get(1)?.toLong() ?: 0L
        assertTrue("frames advanced: $frames", frames > 0L)
    }

    @Test
    fun aStateTheCoreRefusesIsRolledBackAndTheGameStartsFromTheTitle() {
        val game = importGame()
        val core = requireNotNull(CoreRepository(context).buildIdentity("mgba"))
        val storage = SessionStorage(context, game.id, "mgba")
        val saves = SaveCoordinator(game.id, core, SessionStorageSaveAdapter(storage, core))
        // Stores 4,096 bytes of the value 7 as manual state in slot 1, content the core refuses
        // when the game loads it.
        assertTrue(saves.saveInstantState(SaveAssetKind.MANUAL_STATE, ByteArray(4_096) { 7 }, slot = 1) is OperationState.Succeeded)

        // Launching in LOAD_STATE mode for slot 1 tries that state first.
        launch(game, "LOAD_STATE", slot = 1)
        runUntil { GameLibrary(context).lastPlayedGameId() == game.id }

        assertEquals(
            UiStrings.get(context, R.string.ui_could_not_load_progress_starting_from_title_screen),
            ShadowToast.getTextOfLatestToast(),
        )
        // The progress from before the load was kept as a protection that can be restored.
        assertTrue(saves.inspectLatestProtection() is StateProtectionInspection.Available)
    }

    private fun importGame(): GameEntry {
        val rom = File(context.filesDir, "roms/test.gba")
        rom.parentFile!!.mkdirs()
        // A 256 KiB image whose bytes follow index × 31, truncated to a byte.
        rom.writeBytes(ByteArray(256 * 1024) { (it * 31).toByte() })
        // Lowercase hex SHA-256 of the ROM, two digits per byte, as addManaged receives it.
        val hash = MessageDigest.getInstance("SHA-256").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
        return GameLibrary(context).addManaged(rom.path, "Test Game", "GBA", hash, rom.length())
    }

    private fun launch(game: GameEntry, mode: String, slot: Int? = null): EmulatorActivity {
        val intent = Intent(context, EmulatorActivity::class.java)
            .putExtra("gameId", game.id).putExtra("title", game.title).putExtra("romUri", game.romUri)
            .putExtra("coreId", "mgba").putExtra("skipAutoState", false).putExtra("launchMode", mode)
            .putExtra("libraryZoomTransition", true)
        // The slot extra is added only when a slot is given.
        slot?.let { intent.putExtra("stateSlot", it) }
        // setup takes the activity from creation through to visible.
        val activity = Robolectric.buildActivity(EmulatorActivity::class.java, intent).setup().get()
        // The system's part: the game surface is created and sized.
        val fake = shadowOf(requireNotNull(surfaceIn(activity.window.decorView))).fakeSurfaceHolder
        val holder = object : SurfaceHolder by fake {
            // Every holder call except getSurface goes to the fake; getSurface builds a new
            // Surface over a SurfaceTexture on each call.
            override fun getSurface() = Surface(SurfaceTexture(false))
        }
        // Callbacks are iterated over a copy, so a callback that changes the list does not break
        // the loop.
        fake.callbacks.toList().forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, 960, 540)
        }
        return activity
    }

    private fun click(dialog: Dialog, tag: String) {
        // Waits until the tagged view exists in the dialog and is enabled.
        runUntil { dialog.window!!.decorView.findViewWithTag<View>(tag)?.isEnabled == true }
        assertTrue(dialog.window!!.decorView.findViewWithTag<View>(tag).performClick())
    }

    /** The core runs on real time, so the test waits while the main looper catches up. */
    private fun runUntil(condition: () -> Boolean) {
        // Runs up to 600 rounds. The main looper's clock advances 20 ms before each check, then
        // the test sleeps 5 ms of real time.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(5)
        }
        fail("condition not reached")
    }
}

/** The first SurfaceView in a view tree: the game's surface, or the home's cartridge surface. */
internal fun surfaceIn(view: View): SurfaceView? = view as? SurfaceView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { surfaceIn(group.getChildAt(it)) } }
