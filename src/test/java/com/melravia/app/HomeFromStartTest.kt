package com.melravia.app

import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.MessageDigest

/** The library home as a returning user meets it at the program's start, with two games. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class HomeFromStartTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var home: LibraryDemoActivity

    @Before
    fun startWithTwoGames() {
        AppSettingsStore(context).completeOnboarding()
        for ((name, seed) in listOf("Golden Sun" to 3, "Mario Kart" to 5)) {
            val rom = File(context.filesDir, "roms/GBA/$name.gba")
            rom.parentFile!!.mkdirs()
            rom.writeBytes(ByteArray(4096) { (it * seed).toByte() })
            val hash = MessageDigest.getInstance("SHA-256").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
            GameLibrary(context).addManaged(rom.path, name, "GBA", hash, rom.length())
        }
        home = Robolectric.buildActivity(LibraryDemoActivity::class.java).setup().get()
        idleUntil { overlay().width > 0 }
    }

    private fun overlay() = home.homeRoot().let { root ->
        (0 until root.childCount).map(root::getChildAt).filterIsInstance<LibraryOverlayView>().single()
    }

    private fun title(gameId: String?) = GameLibrary(context).findById(gameId!!)!!.displayTitle

    private fun press(keyCode: Int) {
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun bothGamesShowAndAKeyMovesTheSelection() {
        assertEquals(setOf("Golden Sun", "Mario Kart"), setOf(overlay().detailTitle(0), overlay().detailTitle(1)))
        val first = home.homeRoot().selectedGameId()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val second = home.homeRoot().selectedGameId()
        assertEquals(setOf("Golden Sun", "Mario Kart"), setOf(title(first), title(second)))
    }

    private fun openedDetailShowsTheSelectedGame() {
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val selected = title(home.homeRoot().selectedGameId())
        press(KeyEvent.KEYCODE_BUTTON_A)
        idleUntil { shadowOf(context).latestPopupWindow?.run { isShowing && isTouchable } == true }
        val panel = shadowOf(context).latestPopupWindow.contentView
        assertEquals(selected, panel.findViewWithTag<EditText>("detail.title").text.toString())
    }

    @Test
    fun confirmOpensTheSelectedGamesDetailPanel() = openedDetailShowsTheSelectedGame()

    @Test
    fun withAnimationsOffTheDetailPanelStillTakesInput() {
        // The system setting that turns animations off (animator duration scale 0).
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
        openedDetailShowsTheSelectedGame()
    }

    @Test
    fun searchingANameAndChoosingTheResultSelectsIt() {
        val other = listOf("Golden Sun", "Mario Kart").single { it != title(home.homeRoot().selectedGameId()) }
        press(KeyEvent.KEYCODE_BUTTON_Y)
        val search = ShadowDialog.getLatestDialog()
        assertTrue(search.isShowing)
        search.window!!.decorView.findViewWithTag<EditText>("search.query").setText(other.substringBefore(' ').lowercase())
        val results = search.window!!.decorView.findViewWithTag<ListView>("search.results")
        idleUntil { results.adapter.count == 1 && results.childCount == 1 }
        results.performItemClick(results.getChildAt(0), 0, results.adapter.getItemId(0))
        idleUntil { !search.isShowing }
        assertEquals(other, title(home.homeRoot().selectedGameId()))
    }

    @Test
    fun aSessionLeftUnfinishedIsReportedOnceAndItsDiagnosticsExported() {
        // An earlier run of the program played a game and never ended the session.
        val store = RecentSessionHealthStore(context)
        val started = System.currentTimeMillis() - 60_000
        val session = RecentSessionHealthSnapshot(sessionStartedAt = started, updatedAt = started, runtimePhase = "RUNNING",
            launchMode = "CONTINUE", coreId = "mgba", coreArtifactVersion = "0.10.5", coreAbi = "x86_64")
        assertTrue(store.write(session, store.acquireWriteToken(started), ownerProcessId = "earlier-run"))

        val next = Robolectric.buildActivity(LibraryDemoActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        fun press(which: Int) = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("confirm.action.$which").performClick()
        press(DialogInterface.BUTTON_POSITIVE) // Export
        press(DialogInterface.BUTTON_POSITIVE) // the disclosure agreed to
        val picker = shadowOf(next).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".melravia-diagnostics"))
        val file = File(context.cacheDir, "report.melravia-diagnostics").apply { createNewFile() }
        shadowOf(next).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(DiagnosticPackageCodec.decode(file.readBytes()).snapshotJson.contains("\"sessionStartedAt\":$started"))

        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(LibraryDemoActivity::class.java).setup()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
