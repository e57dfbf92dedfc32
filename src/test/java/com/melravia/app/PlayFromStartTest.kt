package com.melravia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Plays a game added on the home from the program's start: a slot saved, left, continued and loaded. */
@RunWith(RobolectricTestRunner::class)
class PlayFromStartTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aGameAddedOnTheHomeIsSavedToASlotContinuedAndLoadedFromIt() {
        useBuiltNativePlayer(context)
        val home = startHomeWithPickedRom()
        // The import report and the first-run guide are closed as the user does; the home's first
        // frame (the system's part) starts the cartridge renderer for the game just added.
        click { tagged("import.action", last = true) }
        click { tagged("onboarding.skip") }
        home.get().window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        idleUntil { surfaceIn(home.get().homeRoot()) != null }
        val game = GameLibrary(context).all().single()

        val first = play(home, game, slot = null)
        Thread.sleep(200) // The core counts frames on real time: let it play a few.
        first.onBackPressed()
        click { tagged("pause.save.progress") }
        click { tagged("pause.slot.save") }
        idleUntil { tagged("pause.slot.save")?.isEnabled == true && SessionStorage(context, game.id, "mgba").slotInfo().first { it.slot == 1 }.occupied }
        val pause = tagged("pause.slot.save")!!.rootView
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { pause.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        leave(first, home)

        // Continuing and loading the slot each restore a state: the core's frame count runs on
        // from the saved one, ahead of the frames this session showed.
        leave(play(home, game, slot = null), home)
        assertTrue(restoredFrames() > 1)
        leave(play(home, game, slot = 1), home)
        assertTrue(restoredFrames() > 1)
        assertNull(ShadowToast.getTextOfLatestToast())

        val written = File(context.filesDir, "sessions/${game.id}").walk().filter { it.isFile }
            .map { it.relativeTo(File(context.filesDir, "sessions/${game.id}")).path }.toSet()
        assertTrue(written.toString(), written.containsAll(setOf("game.sav", "mgba.auto.state", "slots/mgba.slot1.state")))
    }

    /**
     * Starts the game as the home's launch does (LibraryDemoRoot.launchEmulatorActivity's extras):
     * under Robolectric the home's own launch waits for a presented cartridge frame that a
     * SurfaceView here never shows. The system creates and sizes the game surface.
     */
    private fun play(home: ActivityController<LibraryDemoActivity>, game: GameEntry, slot: Int?): EmulatorActivity {
        val intent = Intent(context, EmulatorActivity::class.java)
            .putExtra("gameId", game.id).putExtra("title", game.title).putExtra("romUri", game.romUri)
            .putExtra("coreId", "mgba").putExtra("skipAutoState", false).putExtra("libraryZoomTransition", true)
            .putExtra("launchMode", if (slot == null) "CONTINUE" else "LOAD_STATE")
        slot?.let { intent.putExtra("stateSlot", it) }
        home.pause().stop()
        val activity = Robolectric.buildActivity(EmulatorActivity::class.java, intent).setup().get()
        val fake = shadowOf(requireNotNull(surfaceIn(activity.window.decorView))).fakeSurfaceHolder
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = Surface(SurfaceTexture(false))
        }
        fake.callbacks.toList().forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, 960, 540)
        }
        val played = GameLibrary(context).findById(game.id)!!.lastPlayedAt
        idleUntil { GameLibrary(context).findById(game.id)!!.lastPlayedAt > played }
        return activity
    }

    /** Leaves through the pause menu and comes back to the home. */
    private fun leave(game: EmulatorActivity, home: ActivityController<LibraryDemoActivity>) {
        if (tagged("pause.exit") == null) game.onBackPressed()
        click { tagged("pause.exit") }
        idleUntil { game.isFinishing }
        assertTrue(GameTransitionHandoff.returning)
        home.restart().start().resume()
        idleUntil { home.get().homeRoot().canShowFeedback() }
    }

    /** Frames the core counted beyond those shown in the session that just ended. */
    private fun restoredFrames(): Long = Regex("帧 (\\d+) · 显示 (\\d+)").findAll(RuntimeDiagnostics(context).read()).last()
        .groupValues.let { it[1].toLong() - it[2].toLong() }

    /** A shown view with this tag in any window: the activity's, a dialog's or a popup's. */
    private fun tagged(tag: String, last: Boolean = false): View? = WindowManagerGlobal.getInstance().windowViews
        .flatMap { window -> buildList { collect(window, tag, this) } }.let { if (last) it.lastOrNull() else it.firstOrNull() }

    private fun collect(view: View, tag: String, into: MutableList<View>) {
        if (view.tag == tag && view.isShown) into += view
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { collect(group.getChildAt(it), tag, into) } }
    }

    private fun click(find: () -> View?) {
        idleUntil { find()?.isEnabled == true }
        assertTrue(find()!!.performClick())
    }

    private fun surfaceIn(view: View): SurfaceView? = view as? SurfaceView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { surfaceIn(group.getChildAt(it)) } }
}
