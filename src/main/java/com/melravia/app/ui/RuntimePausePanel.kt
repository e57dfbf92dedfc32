/*
 * Builds and runs a pause menu inside a PocketTaskLayer. The root page offers save, load, an
 * optional undo and settings entries, plus exit and resume buttons. The settings page holds a
 * volume slider, a vibration guide and three sub-page entries, and a separate page shows gameplay
 * background settings. Storage and settings sub-pages are lazy helpers that draw into the same
 * layer. Every page switch first disposes gameBackground and calls leave on both helpers, so only
 * one page is live. One notice view moves between pages and shows the status message, or the
 * reading message when the status is blank.
 */
package com.melravia.app.ui

import android.app.Activity
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.view.isVisible

import com.melravia.app.ControllerRoute
import com.melravia.app.R
import com.melravia.app.UiFeedback
import com.melravia.app.UiFeedbackEvent

internal class RuntimePausePanel(
    private val activity: Activity,
    dark: Boolean,
    private val resume: () -> Unit,
    private val exit: () -> Unit,
    private val quickSave: () -> Unit,
    private val quickLoad: () -> Unit,
    private val storageActions: PauseStorageActions,
    private val settingsActions: PauseSettingsActions,
    volume: Int,
    vibration: Boolean,
    private val setVolume: (Int) -> Boolean,
    private val setVibration: (Boolean) -> Boolean,
    private val controllerKey: (Int, KeyEvent) -> Boolean,
    private val controllerMotion: (MotionEvent) -> Boolean,
) {
    /**
     * Non-null only while the background page is shown; refreshStorage checks it so it does not
     * replace that page.
     */
    private var gameBackground: GameplayBackgroundSettings? = null
    val controls = PocketUiControls(activity, UiPalette.forGlass(dark))
    private val presentation = RuntimePresentation(controls)

    private fun tr(id: Int, vararg args: Any) = presentation.text(id, *args)
    /**
     * Lazy because it needs layer, declared further down; it is first touched by root() in init,
     * after layer exists.
     */
    private val storage: RuntimePauseStorage by lazy {
        RuntimePauseStorage(controls, layer, storageActions, ::root)
    }
    private val settingPages: RuntimePauseSettings by lazy {
        // Returning from a settings sub-page rebuilds settings with restore set, which brings back
        // the scroll position and focus.
        RuntimePauseSettings(controls, layer, settingsActions) { showSettings(true) }
    }
    /**
     * Updated only when setVolume reports success, so a rebuilt settings page seeds the slider
     * with the last saved value.
     */
    private var volumeValue = volume
    private var vibrationValue = vibration
    private val vibrationGuideState = VibrationGuideState()
    /**
     * A single instance shared by every page, so a status stays visible across page switches.
     */
    private val notice = controls.error().apply { setTextColor(controls.colors.secondary) }
    private var statusMessage = ""
    private var readingMessage: String? = null
    private var rootActions: View? = null
    private var settings = false
    private var settingsScroll: ScrollView? = null
    /**
     * Scroll offset and entry index saved when a sub-page opens, read back by showSettings(restore
     * = true).
     */
    private var settingsScrollY = 0
    private var settingsEntry = 0
    /**
     * Closing by tapping outside or the close button leaves storage first, then resumes.
     */
    val layer = PocketTaskLayer(activity, controls, TaskLayerKind.PAUSE, clickOutside = true, onBack = ::back, onClose = {
        storage.leave()
        resume()
    }).also { layer ->
        layer.setControllerKeyCapture { event -> controllerKey(event.keyCode, event) }
        layer.setControllerMotionCapture(controllerMotion)
        // Back is consumed on both down and up but acts only on ACTION_UP, so one press runs
        // back() once.
        layer.dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) back()
                true
            } else false
        }
    }

    /**
     * The "pause." tag prefix lets views be found later, for example "pause.setting.2" when
     * refocusing after restore.
     */
    private fun action(label: String, id: String, primary: Boolean = false, onClick: () -> Unit) =
        controls.actionButton(label, primary, onClick).apply { tag = "pause.$id" }

    private fun entry(label: String, id: String, onClick: () -> Unit) = action(label, id, onClick = onClick).apply {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPaddingRelative(controls.dp(16), controls.dp(8), controls.dp(16), controls.dp(8))
        // mutate keeps the tint from changing other users of the same drawable resource.
        val glyph = controls.context.getDrawable(R.drawable.save_management_chevron)!!.mutate().apply {
            setTint(controls.colors.text)
            setBounds(0, 0, controls.dp(24), controls.dp(24))
        }
        setCompoundDrawablesRelative(null, null, glyph, null)
    }

    /**
     * The root page is built as soon as the panel is created.
     */
    init { root() }

    private fun root() {
        gameBackground?.dispose()
        gameBackground = null
        storage.leave()
        settingPages.leave()
        settings = false
        layer.setContent(tr(R.string.pause_paused), layer.scroll(controls.column(16).also { content ->
            controls.add(content, entry(tr(R.string.pause_save_progress), "save.progress") {
                settings = false
                storage.open(true)
            })
            controls.add(content, entry(tr(R.string.pause_load_progress), "load.progress") {
                settings = false
                storage.open(false)
            })
            // Undo appears only if recovery is possible when the page is built; an exception from
            // recover is shown as a status.
            if (storageActions.canRecover()) {
                controls.add(content, entry(tr(R.string.pause_undo_last_load), "undo") {
                    runCatching { storageActions.recover() }
                        .onFailure { status(tr(R.string.pause_could_not_undo_the_last_load)) }
                })
            }
            controls.add(content, entry(tr(R.string.pause_settings), "settings") { showSettings() })
        }), controls.column().also { footer ->
            (notice.parent as? ViewGroup)?.removeView(notice)
            controls.add(footer, notice)
            rootActions = presentation.actions(
                action(tr(R.string.pause_open_library), "exit", onClick = exit),
                action(tr(R.string.pause_resume), "resume", primary = true, onClick = resume)
            ).also { actions -> controls.add(footer, actions, if (notice.isVisible) 24 else 0) }
        })
        layer.close.contentDescription = tr(R.string.pause_resume)
        layer.back.contentDescription = tr(R.string.pause_back)
    }

    fun showSettings(restore: Boolean = false) {
        gameBackground?.dispose()
        gameBackground = null
        storage.leave()
        settingPages.leave()
        settings = true
        val content = controls.column().also { content ->
            (notice.parent as? ViewGroup)?.removeView(notice)
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            content.addView(notice, LinearLayout.LayoutParams(-1, -2))
            // The setter returns whether the value was saved; a failed save shows an error in the
            // notice.
            controls.add(content, controls.slider(
                tr(R.string.pause_volume),
                ImmediateIntSetting(volumeValue),
                { setVolume(it).also { saved -> if (saved) volumeValue = it } },
                { saved -> if (!saved) status(tr(R.string.pause_could_not_save_volume)) }
            ), 0)
            controls.add(content, VibrationGuideView(
                activity,
                controls,
                vibrationGuideState,
                onChange = { enabled -> setVibration(enabled).also { saved -> if (saved) vibrationValue = enabled } },
                onPersisted = { saved ->
                    if (!saved) status(tr(R.string.pause_could_not_save_vibration))
                }
            ))
            listOf(
                tr(R.string.pause_controller),
                tr(R.string.pause_skins),
                tr(R.string.pause_filter)
            ).forEachIndexed { index, label ->
                controls.add(content, entry(label, "setting.$index") {
                    settingsEntry = index
                    settingsScrollY = settingsScroll?.scrollY ?: 0
                    settingPages.open(index)
                }, 16)
            }
        }
        settingsScroll = layer.scroll(content)
        layer.setContent(tr(R.string.pause_settings), settingsScroll!!, scroll = true)
        // Posted so the scroll happens after layout; focus moves only outside touch mode, such as
        // during controller navigation.
        if (restore) settingsScroll!!.post {
            settingsScroll?.scrollTo(0, settingsScrollY)
            if (!layer.panel.isInTouchMode) content.findViewWithTag<View>("pause.setting.$settingsEntry")?.requestFocus()
        }
    }

    fun showGameBackground() {
        storage.leave()
        settingPages.leave()
        gameBackground?.dispose()
        // A fresh instance each time, after the previous one is disposed.
        gameBackground = GameplayBackgroundSettings(controls.context as Activity, controls)
        layer.setContent(
            tr(R.string.ui_game_background),
            layer.scroll(controls.column(16).also(gameBackground!!::render))
        )
    }

    fun back() {
        UiFeedback.perform(layer.panel, UiFeedbackEvent.BACK) {
            // Unwinds one level per press: settings sub-page, then storage, then settings to root,
            // and finally from root to resume.
            when {
                settingPages.active -> settingPages.back()
                storage.active -> storage.back()
                settings -> root()
                else -> resume()
            }
        }
    }
    fun captureController(route: ControllerRoute, inputIntent: Boolean) =
        settingPages.capture(route, inputIntent)
    fun controllerRoute(route: ControllerRoute) { settingPages.observe(route) }
    fun refreshControllers() { settingPages.refreshDevices() }
    fun refreshOrientation() { settingPages.orientationChanged() }

    /**
     * Rebuilds root only when root is the current page, so a refresh never pulls the user off the
     * settings or background page.
     */
    fun refreshStorage() {
        if (storage.active) storage.refresh()
        else if (!settings && gameBackground == null) root()
    }

    fun status(value: String) {
        statusMessage = value
        // A blank status falls back to the reading message; if both are blank, the notice is
        // hidden.
        notice.text = value.ifBlank { readingMessage.orEmpty() }
        notice.visibility = if (notice.text.isBlank()) View.GONE else View.VISIBLE
        rootActions?.let { actions ->
            val parameters = actions.layoutParams as? LinearLayout.LayoutParams
            val margin = if (notice.isVisible) controls.dp(24) else 0
            // layoutParams is reassigned only when the margin really changes, which avoids
            // needless relayouts.
            if (parameters != null && parameters.topMargin != margin) {
                parameters.topMargin = margin
                actions.layoutParams = parameters
            }
        }
        storage.status(value)
    }

    fun reading(value: String?) {
        readingMessage = value
        // Re-runs status with the stored message so the notice reflects the new reading value.
        status(statusMessage)
        storage.reading(value)
    }

    fun show(anchor: View) = layer.show(anchor).also {
        // Generic motion events on the dialog window, such as joystick axes, go to
        // controllerMotion.
        layer.dialog.window?.decorView?.setOnGenericMotionListener { _, event -> controllerMotion(event) }
    }

    /**
     * Releases the background page and both helpers before closing the layer.
     */
    fun dismiss() {
        gameBackground?.dispose()
        gameBackground = null
        storage.leave()
        settingPages.leave()
        layer.dismiss(false)
    }
}
