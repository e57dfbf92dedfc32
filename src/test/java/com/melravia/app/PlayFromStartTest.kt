package com.melravia.app

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Plays a game from the program's start: the home, the game's detail panel, the game and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayFromStartTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aGameAddedOnTheHomeIsSavedToASlotContinuedAndLoadedFromIt() {
        useBuiltNativePlayer(context)
        val home = startHomeWithPickedRom()
        // The import report and the first-run guide are closed as the user does.
        click { tagged("import.action", last = true) }
        click { tagged("onboarding.skip") }
        val game = GameLibrary(context).all().single()
        val storage = SessionStorage(context, game.id, "mgba")

        val first = play(home, save = null)
        first.onBackPressed()
        click { tagged("pause.save.progress") }
        click { tagged("pause.slot.save") }
        idleUntil { storage.slotInfo().first { it.slot == 1 }.occupied }
        tagged("pause.slot.save")!!.rootView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        leave(first, home)

        val continued = play(home, save = 0)
        assertEquals("CONTINUE", continued.intent.getStringExtra("launchMode"))
        continued.onBackPressed()
        leave(continued, home)

        val loaded = play(home, save = 1)
        assertEquals("LOAD_STATE", loaded.intent.getStringExtra("launchMode"))
        assertEquals(1, loaded.intent.getIntExtra("stateSlot", -1))
        assertTrue(storage.hasAutoState())
        println(context.filesDir.walk().filter { it.isFile }.joinToString("\n") { it.relativeTo(context.filesDir).path })
    }

    /** The user opens the game's detail with the controller's A, picks a save and presses start. */
    private fun play(home: ActivityController<LibraryDemoActivity>, save: Int?): EmulatorActivity {
        val activity = home.get()
        shadowOf(activity).clearNextStartedActivities()
        activity.window.decorView.let { it.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(it.width, it.height, android.graphics.Bitmap.Config.ARGB_8888))) }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); dbg(activity)
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BUTTON_A)) }
        idleUntil { tagged("detail.start") != null }
        if (save != null) assertTrue((tagged("detail.saves") as ViewGroup).getChildAt(save).performClick())
        click { tagged("detail.start") }
        lateinit var started: Intent
        repeat(40) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); Thread.sleep(50); dbg(activity) }
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        home.pause().stop()
        val game = Robolectric.buildActivity(EmulatorActivity::class.java, started).setup().get()
        // The system's part: the game surface is created and sized.
        val fake = shadowOf(requireNotNull(surfaceIn(game.window.decorView))).fakeSurfaceHolder
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = Surface(SurfaceTexture(false))
        }
        fake.callbacks.toList().forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, 960, 540)
        }
        idleUntil { GameLibrary(context).lastPlayedGameId() == game.intent.getStringExtra("gameId") }
        return game
    }

    /** Leaves through the pause menu; the home comes back over the game's last frame. */
    private fun leave(game: EmulatorActivity, home: ActivityController<LibraryDemoActivity>) {
        click { tagged("pause.exit") }
        idleUntil { game.isFinishing }
        assertNotNull(GameTransitionHandoff.image)
        home.restart().start().resume()
        dbg(home.get())
        idleUntil { home.get().homeRoot().canShowFeedback() }
    }

    private fun dbg(activity: Activity) {
        val root = activity.let { it as LibraryDemoActivity }.homeRoot()
        val overlay = LibraryDemoRoot::class.java.getDeclaredField("overlay").apply { isAccessible = true }.get(root)
        for (f in listOf("layer", "launching", "mode", "selectedIndex")) println("DBG overlay.$f = " + LibraryOverlayView::class.java.getDeclaredField(f).apply { isAccessible = true }.get(overlay))
        for (f in listOf("detailPreviewVisible", "linkedDetailProgress", "awaitingEmulatorReturn", "launchTransitionRunning", "launchReadResult", "handoffCover", "launchDispatching", "emulatorDispatched", "launchHostForeground", "launchAnimator", "alignmentCover", "launchPreparationDeadline", "cartridgeContentReady", "renderingRequested", "launchProgress", "useSingleEngineCarousel", "singleEngineLayer", "initialAssetPreparation", "launchAfterDetailClose", "returnFrameFailed", "firstUiFrameDrawn", "singleEngineStartupPosted")) println("DBG root.$f = " + LibraryDemoRoot::class.java.getDeclaredField(f).apply { isAccessible = true }.get(root))
        println("DBG windows " + WindowManagerGlobal.getInstance().windowViews)
        fun dump(v: View, d: String) { println("DBG $d${v.javaClass.simpleName} tag=${v.tag} shown=${v.isShown} ${(v as? android.widget.TextView)?.text ?: ""}"); (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { dump(g.getChildAt(it), "$d  ") } } }
        println("DBG failure " + GameTransitionHandoff.failure + " image " + GameTransitionHandoff.image); println("DBG toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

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
