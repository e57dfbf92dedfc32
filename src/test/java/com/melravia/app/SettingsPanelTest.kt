/*
 * Runs the settings sheet and the first-run guide inside a live LibraryDemoActivity. Views are
 * found by their tags, and the main looper is drained after each action so posted UI work has run
 * before any assertion. Dialogs are read through ShadowDialog, taking the latest shown dialog as
 * the current sheet or confirmation. Persisted results are then checked again through the stores
 * and repositories. start() marks onboarding done unless a test asks otherwise, so the guide opens
 * only where it is under test.
 */
package com.melravia.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melravia.app.ui.SettingsDestination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The settings sheet and the first-run guide, driven through the running library activity. */
@RunWith(RobolectricTestRunner::class)
class SettingsPanelTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun start(onboarded: Boolean = true): LibraryDemoActivity {
        if (onboarded) AppSettingsStore(context).completeOnboarding()
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // whatever the first screen posted.
        return Robolectric.buildActivity(LibraryDemoActivity::class.java).setup().get().also { idle() }
    }

    /**
     * The latest dialog must still be showing, so a closed sheet fails here rather than later.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun <T : View> Dialog.view(tag: String): T =
        window!!.decorView.findViewWithTag<T>(tag) ?: throw AssertionError("no view $tag")

    private fun Dialog.click(tag: String) {
        view<View>(tag).performClick()
        // Idles after the click so that handlers posted by the click have run.
        idle()
    }

    /** Opens the settings list (the sheet opens on the controller page; back leads to the list). */
    private fun openSettingsList(activity: LibraryDemoActivity): Dialog {
        activity.openControllerSettings()
        idle()
        sheet().onBackPressed()
        idle()
        return sheet()
    }

    @Test
    fun choosingChineseChangesTheSettingsAndTheHomeText() {
        val activity = start()
        // The home root sits two levels under the content view; its content description carries
        // the library's empty-state text in the current language.
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as LibraryDemoRoot
        val sheet = openSettingsList(activity)
        sheet.click("settings.destination.LANGUAGE")
        // Picking a language saves it and redraws both the open sheet and the home in that
        // language, which the three checks below cover.
        sheet.click("settings.language.CHINESE")

        assertEquals(UiLanguage.CHINESE, AppSettingsStore(context).uiLanguage())
        assertEquals(UiResourceText.get(R.string.ui_language, UiLanguage.CHINESE), findText(sheet, UiResourceText.get(R.string.ui_language, UiLanguage.CHINESE))?.text)
        assertEquals(UiResourceText.get(R.string.ui_library_empty_add_your_first_game, UiLanguage.CHINESE), root.contentDescription.toString())
    }

    @Test
    fun aSettingsRowOnTheHomeOpensItsPageAndClosingReturnsHome() {
        val activity = start()
        // Sends a key-down, idles, and returns whether the activity handled the key.
        fun press(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also { idle() }
        press(KeyEvent.KEYCODE_BUTTON_START)
        // Moves right once per ordinal, so it reaches SKINS only if the row lists destinations in
        // enum order starting from the first.
        repeat(SettingsDestination.SKINS.ordinal) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(KeyEvent.KEYCODE_BUTTON_A)
        val sheet = sheet()
        // The lookup fails unless the skins page is open.
        sheet.view<View>("settings.skins.import")

        // Back leads to the sheet's list, then closes it.
        sheet.onBackPressed()
        sheet.onBackPressed()
        idle()
        assertFalse(sheet.isShowing)
        // The home is back on its carousel: the menu key opens its settings list again.
        assertTrue(press(KeyEvent.KEYCODE_BUTTON_START))
    }

    @Test
    fun aControllerButtonIsMappedAndTheProfileReadsBack() {
        val device = ShadowInputDevice.makeInputDeviceNamed("Test Pad")
        // The shadow device gets id 7, gamepad and joystick sources and a descriptor, and is then
        // registered with InputManager so the activity lists it.
        ReflectionHelpers.setField(device, "mId", 7)
        ReflectionHelpers.setField(device, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        ReflectionHelpers.setField(device, "mDescriptor", "test-pad")
        shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(device)
        val activity = start()
        activity.openControllerSettings()
        idle()
        val sheet = sheet()
        // Clicking the GBA_A map row makes the sheet wait for the next controller press.
        sheet.click("settings.controller.map.GBA_A")
        // A key-down for R1 from device 7 with the gamepad source, so the sheet maps the button on
        // that device.
        val press = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)
        assertTrue(sheet.dispatchKeyEvent(press))
        idle()

        val profile = ControllerProfileRepository(SharedPreferencesControllerProfileStorage(context))
            .loadOrCreate(controllerIdentityOf(InputDevice.getDevice(7)!!))
        assertEquals(ControllerAction.GBA_A, profile.mapping[ControllerControl.R1])
        // The swap keeps R reachable on the buttons that held A.
        assertEquals(ControllerAction.GBA_R, profile.mapping[ControllerControl.SOUTH])
        assertTrue(profile.userEdited)
        // A notice is shown after the mapping.
        assertTrue(sheet.view<TextView>("settings.notice").text.isNotEmpty())
    }

    @Test
    fun aSkinFileIsInstalledListedAndDeleted() {
        val skin = File(context.cacheDir, "picked/Test.deltaskin")
        skin.parentFile!!.mkdirs()
        // A package with a minimal info.json and a 3-byte skin.png.
        ZipOutputStream(skin.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("info.json"))
            zip.write(skinInfo("test.skin").toByteArray())
            zip.putNextEntry(ZipEntry("skin.png"))
            zip.write(byteArrayOf(1, 2, 3))
        }
        val activity = start()
        val sheet = openSettingsList(activity)
        sheet.click("settings.destination.SKINS")
        sheet.click("settings.skins.import")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(skin)))
        // Waits until the installed row appears; runUntil sleeps in real time between looper
        // steps, so work outside the main thread can finish.
        runUntil { sheet.window!!.decorView.findViewWithTag<View>("settings.skin.installed.test.skin") != null }
        assertEquals(listOf("test.skin"), DeltaSkinRepository(context).installed().map { it.identifier })
        // The player clears old bundled skins as it opens, not skins installed from files.
        Robolectric.buildActivity(EmulatorActivity::class.java, Intent(context, EmulatorActivity::class.java).putExtra("gameId", "gone")).create()
        assertEquals(listOf("test.skin"), DeltaSkinRepository(context).installed().map { it.identifier })

        sheet.click("settings.skin.delete.test.skin")
        // Delete opens a confirmation dialog, which becomes the latest dialog and is accepted
        // there.
        sheet().click("settings.confirm.accept")
        assertTrue(DeltaSkinRepository(context).installed().isEmpty())
        assertNull(sheet.window!!.decorView.findViewWithTag<View>("settings.skin.installed.test.skin"))
    }

    @Test
    fun theFirstRunGuideKeepsItsLanguageAndFinishesOnce() {
        val home = start(onboarded = false)
        val guide = sheet()
        // The language picked on the guide's first page is saved at once.
        guide.click("onboarding.language.zh-CN")
        assertEquals(UiLanguage.CHINESE, AppSettingsStore(context).uiLanguage())
        guide.click("onboarding.next")
        guide.click("onboarding.next")
        guide.click("onboarding.finish")
        assertFalse(guide.isShowing)
        assertFalse(AppSettingsStore(context).shouldShowOnboarding())
        // After finishing, the home shows its empty-library text in Chinese.
        assertEquals(UiResourceText.get(R.string.ui_library_empty_add_your_first_game, UiLanguage.CHINESE), home.homeRoot().contentDescription.toString())

        val before = ShadowDialog.getShownDialogs().size
        // A second launch without marking onboarding done must show no new dialog, because
        // completion was stored.
        start(onboarded = false)
        assertTrue(ShadowDialog.getShownDialogs().drop(before).none { it.isShowing })
    }

    private fun findText(dialog: Dialog, text: String): TextView? {
        // Walks the view tree depth-first and returns the first TextView whose text equals the
        // target exactly.
        fun walk(view: View): TextView? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { walk(view.getChildAt(it)) }
            else -> null
        }
        return walk(dialog.window!!.decorView)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun runUntil(condition: () -> Boolean) {
        // Runs up to 400 rounds of 20 ms looper time plus a 5 ms real sleep, then fails the test.
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        fail("condition not reached")
    }
}

/** A minimal GBA Delta skin: one portrait layout with a game screen and its image. */
internal fun skinInfo(identifier: String, gameType: String = "com.rileytestut.delta.game.gba") = """
    {"name": "Test Skin", "identifier": "$identifier", "gameTypeIdentifier": "$gameType",
     "representations": {"iphone": {"edgeToEdge": {"portrait": {
        "mappingSize": {"width": 414, "height": 896}, "assets": {"resizable": "skin.png"},
        "gameScreenFrame": {"x": 0, "y": 0, "width": 414, "height": 276}, "items": []}}}}}
""".trimIndent()
