package com.melravia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.melravia.app.ui.LinkedDetailAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeViewsOverlayTest {
    private val selections = mutableListOf<Int>()
    private val searches = mutableListOf<Boolean>()
    private val details = mutableListOf<Triple<Boolean, Boolean, Int>>()
    private val launches = mutableListOf<List<Any>>()

    private fun home(activity: Activity): LibraryOverlayView {
        val games = listOf(
            GameEntry("sha256:aa", "Golden Sun", "GBA", romUri = "file:///a.gba"),
            GameEntry("sha256:bb", "Mario Kart", "GBA", romUri = "file:///b.gba"),
        ).map(::realCartridgeProfile)
        val overlay = LibraryOverlayView(
            activity, MimiGesture(), { DEFAULT_CARTRIDGE_SHELL_COLOR }, games, 0,
            onSelectionChanged = { selections += it },
            onCarouselProgress = { _, _ -> },
            onInputGateChanged = {},
            onOverlayModeChanged = {},
            onLaunch = { index, title, fromStart, save -> launches += listOf(index, title, fromStart, save) },
            onCartridgeDetailChanged = { overlay, detail, index -> details += Triple(overlay, detail, index) },
            onTitleEditCommitted = { _, _ -> },
            onShellColorPicked = { _, _ -> },
            onShellMaterialPicked = { _, _ -> },
            appearanceFor = { CartridgeAppearance() },
            onDeleteRequested = { _, _ -> },
            onCartridgeOrderCommitted = { _, _ -> },
            onCartridgeRemoveRequested = {},
            onOpenImport = {},
            onChooseRomFolder = {},
            onChooseRomFile = {},
            onReimportGameRequested = {},
            onChooseCoverRequested = {},
            onDownloadCoverRequested = {},
            onImportSaveRequested = {},
            onExportSaveRequested = {},
            onRestoreSaveBackupRequested = {},
            coreRepository = CoreRepository(activity),
            coreIdFor = { "mgba" },
            corePreparationStatus = { "" },
            coreInstallProgress = { CoreInstallProgress(CoreInstallPhase.COMPLETED) },
            coreManagementBusy = { false },
            onInstallOptionalCore = {},
            onCancelCoreInstall = {},
            onRollbackOptionalCore = {},
            onRemoveOptionalCore = {},
            onOpenControllerSettings = {},
            onboardingActive = false,
            initialOnboardingStep = 0,
            onOnboardingCompleted = {},
            onOpenRemoved = {},
            onSearchRequested = { searches += it },
            onSearchQueryChanged = {},
        )
        activity.setContentView(overlay, ViewGroup.LayoutParams(1280, 720))
        overlay.measure(
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        )
        overlay.layout(0, 0, 1280, 720)
        return overlay
    }

    @Test
    fun keyMovesSelectionAndSearchOpensTheFoundGamesDetail() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val overlay = home(activity)
        overlay.draw(Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)))

        assertTrue(overlay.handleControllerKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        assertEquals(listOf(1), selections)
        assertEquals("Mario Kart", overlay.linkedDetailContent()?.title)

        overlay.handleControllerKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y))
        assertEquals(listOf(true), searches)
        overlay.draw(Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)))
        overlay.setQuery("golden")
        assertEquals(listOf(0), overlay.currentSearchResults())

        overlay.selectSearchResult(0)
        assertEquals(listOf(true, false), searches)
        assertEquals(listOf(1, 0), selections)
        assertEquals(Triple(true, true, 0), details.last())
    }

    @Test
    fun detailActionsApplyOnlyToTheSelectedGameAndStartFromTheChosenSave() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val overlay = home(activity)
        overlay.handleControllerKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(Triple(true, true, 0), details.last())

        overlay.selectLinkedSave("sha256:bb", 2)
        overlay.performLinkedDetailAction("sha256:bb", LinkedDetailAction.START)
        assertEquals(emptyList<List<Any>>(), launches)

        overlay.selectLinkedSave("sha256:aa", 2)
        overlay.performLinkedDetailAction("sha256:aa", LinkedDetailAction.START)
        overlay.performLinkedDetailAction("sha256:aa", LinkedDetailAction.RESTART)
        assertEquals(listOf(listOf(0, "Golden Sun", false, 2), listOf(0, "Golden Sun", true, 0)), launches)

        overlay.performLinkedDetailAction("sha256:aa", LinkedDetailAction.CLOSE)
        assertEquals(Triple(false, false, 0), details.last())
        assertEquals(false, overlay.closeTransientLayer())
    }
}
