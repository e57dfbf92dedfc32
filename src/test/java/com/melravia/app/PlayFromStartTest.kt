package com.melravia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManagerGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Plays a game added on the home from the program's start: a slot saved, left, continued and loaded. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayFromStartTest.PresentedFrames::class, PlayFromStartTest.CreatedSurfaces::class])
class PlayFromStartTest {
    /**
     * The screen's part. A renderer presents opaque frames into its SurfaceView, which the home
     * reads back before it launches; Robolectric copies a SurfaceView's own view drawing instead,
     * and the renderer stand-in draws nothing, so this copy answers with an opaque frame. Windows
     * are copied from their views, as Robolectric does.
     */
    @Implements(PixelCopy::class)
    class PresentedFrames {
        companion object {
            @JvmStatic @Implementation
            fun request(source: SurfaceView, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) =
                request(source, null, dest, listener, handler)

            @JvmStatic @Implementation
            fun request(source: SurfaceView, rect: Rect?, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) {
                dest.eraseColor(Color.DKGRAY)
                handler.post { listener.onPixelCopyFinished(PixelCopy.SUCCESS) }
            }

            @JvmStatic @Implementation
            fun request(source: Window, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) {
                val view = source.decorView
                view.draw(Canvas(dest).apply { scale(dest.width / view.width.toFloat(), dest.height / view.height.toFloat()) })
                handler.post { listener.onPixelCopyFinished(PixelCopy.SUCCESS) }
            }
        }
    }

    /** The system's part: a SurfaceView's holder hands out the surface the system created for it. */
    @Implements(SurfaceView::class)
    class CreatedSurfaces : ShadowSurfaceView() {
        private val created: Surface by lazy { Surface(SurfaceTexture(false)) }
        private val withSurface: SurfaceHolder by lazy { object : SurfaceHolder by fakeSurfaceHolder { override fun getSurface(): Surface = created } }

        @Implementation
        override fun getHolder(): SurfaceHolder = withSurface
    }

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
        // The session just left is recorded as ended, with the core it ran.
        val health = RecentSessionHealthStore(context).read()!!
        assertEquals(listOf("STOPPING", "mgba", true), listOf(health.runtimePhase, health.coreId, health.endedAt != null))
        assertNull(ShadowToast.getTextOfLatestToast())

        val written = File(context.filesDir, "sessions/${game.id}").walk().filter { it.isFile }
            .map { it.relativeTo(File(context.filesDir, "sessions/${game.id}")).path }.toSet()
        assertTrue(written.toString(), written.containsAll(setOf("game.sav", "mgba.auto.state", "slots/mgba.slot1.state")))
    }

    /**
     * Starts the game from the home as the user does: the game's details, a save chosen there, then
     * "Start game"; the system starts the activity the home asks for and creates its game surface.
     */
    private fun play(home: ActivityController<LibraryDemoActivity>, game: GameEntry, slot: Int?): EmulatorActivity {
        while (shadowOf(home.get()).nextStartedActivity != null) Unit
        idleUntil {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { home.get().dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BUTTON_A)) }
            tagged("detail.start") != null
        }
        slot?.let {
            // A save is a radio option: it takes the click but has no click listener to report it.
            val save = { (tagged("detail.saves") as? ViewGroup)?.getChildAt(it) }
            idleUntil { save()?.isEnabled == true }
            save()!!.performClick()
        }
        click { tagged("detail.start") }
        var intent: Intent? = null
        idleUntil { (intent ?: shadowOf(home.get()).nextStartedActivity.also { intent = it }) != null }
        assertEquals(EmulatorActivity::class.java.name, intent!!.component!!.className)
        assertEquals(slot, intent!!.extras!!.get("stateSlot"))
        home.pause().stop()
        val activity = Robolectric.buildActivity(EmulatorActivity::class.java, intent).setup().get()
        val surface = requireNotNull(surfaceIn(activity.window.decorView))
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach {
            it.surfaceCreated(surface.holder)
            it.surfaceChanged(surface.holder, PixelFormat.RGBA_8888, 960, 540)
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
}
