/*
 * Builds the vibration section as a vertical layout that render clears and rebuilds from the
 * enabled flag and the shared guide phase. The switch saves through onChange and updates enabled
 * only when the save succeeds. After a save it reports through onPersisted, drops the guide when
 * vibration is off and posts a redraw. The test, help, settings and collapse buttons each move the
 * shared state and then redraw. Activity lifecycle callbacks are registered only while the view is
 * attached, so pause and resume reach the state during that time.
 */
package com.melravia.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.widget.LinearLayout
import com.melravia.app.AppSettingsStore
import com.melravia.app.R
import com.melravia.app.UiHaptics
import com.melravia.app.UiStrings

/**
 * The vibration switch with a test button and, when the test is not felt, a guide to the system
 * touch-feedback setting. The state lives outside so a re-render keeps the guide's step.
 *
 * onChange saves the switch (true when saved); onPersisted hears whether it was.
 */
internal class VibrationGuideView(
    private val activity: Activity,
    private val controls: PocketUiControls,
    private val state: VibrationGuideState,
    private val onChange: (Boolean) -> Boolean = { enabled ->
        val store = AppSettingsStore(activity)
        runCatching { store.save(store.load().copy(vibrationEnabled = enabled)) }.isSuccess
    },
    private val onPersisted: (Boolean) -> Unit = {},
    private val text: (Int) -> String = { UiStrings.get(activity, it) },
) : LinearLayout(activity) {
    // Read from the store once at construction; afterwards only a successful onChange changes it.
    private var enabled = AppSettingsStore(activity).load().vibrationEnabled

    /** Leaving for system settings and coming back moves the guide on to RETURNED. */
    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) = state.paused()
        override fun onActivityResumed(activity: Activity) {
            // An ordinary resume redraws nothing; only a true result from state.resumed() rebuilds
            // the views.
            if (state.resumed()) render()
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    init {
        orientation = VERTICAL
        tag = "vibration.guide"
        // The first render runs during construction, so the views exist before the layout is
        // attached.
        render()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration follows attachment and is undone on detach, so the activity stops calling a
        // view that has left the window.
        activity.registerActivityLifecycleCallbacks(lifecycle)
    }

    override fun onDetachedFromWindow() {
        activity.unregisterActivityLifecycleCallbacks(lifecycle)
        super.onDetachedFromWindow()
    }

    private fun render() {
        // Each render starts from an empty layout, so every view and tag below is recreated on
        // every state change.
        removeAllViews()
        controls.add(this, controls.text(text(R.string.vibration_setup_title), UiTextRole.SECTION), 0)
        // The first lambda saves and gives the switch the saved result; enabled keeps its old
        // value when the save fails.
        controls.add(this, controls.switch(text(R.string.vibration_toggle), enabled, { requested ->
            onChange(requested).also { saved -> if (saved) enabled = requested }
        }) { saved ->
            onPersisted(saved)
            // Turning vibration off discards any guide progress.
            if (!enabled) state.reset()
            // post defers the rebuild to a later message, so the switch is not removed from the
            // layout inside its own callback.
            post { render() }
        }.apply { tag = "vibration.toggle" }, 8)
        controls.add(this, controls.text(
            text(if (enabled) R.string.vibration_follows_system else R.string.vibration_app_off),
            UiTextRole.CAPTION,
        ).apply { setTextColor(controls.colors.secondary) }, 8)
        // With vibration off, only the title, switch and caption are shown.
        if (!enabled) return
        // After returning from system settings, the test button reads as a retest.
        val retest = state.phase == VibrationGuidePhase.RETURNED
        val actions = PocketActionRow(controls)
        actions.addView(controls.actionButton(text(if (retest) R.string.vibration_retest else R.string.vibration_test), true) {
            // The state gets the uptime, the enabled flag and whether the view is visible with
            // window focus; only a true result plays the haptic and redraws.
            if (state.test(SystemClock.uptimeMillis(), enabled, isShown && hasWindowFocus())) {
                UiHaptics.perform(this, 2)
                render()
            }
        }.apply { tag = "vibration.test" })
        // The help button appears in IDLE, TESTED and RETURNED, and is hidden while the HELP or
        // MANUAL guide is open.
        if (state.phase == VibrationGuidePhase.IDLE || state.phase == VibrationGuidePhase.TESTED || retest) {
            actions.addView(controls.actionButton(text(R.string.vibration_no_feedback)) {
                state.help()
                render()
            }.apply { tag = "vibration.help" })
        }
        controls.add(this, actions, 16)
        // Only HELP and MANUAL carry guide text; every other phase ends render here.
        val guide = when (state.phase) {
            VibrationGuidePhase.HELP -> Triple(R.string.vibration_help_title, R.string.vibration_help_body, R.string.vibration_help_hint)
            VibrationGuidePhase.MANUAL -> Triple(R.string.vibration_manual_title, R.string.vibration_manual_body, R.string.vibration_manual_hint)
            else -> return
        }
        controls.add(this, controls.text(text(guide.first), UiTextRole.LABEL), 16)
        controls.add(this, controls.text(text(guide.second)), 8)
        controls.add(this, controls.text(text(guide.third), UiTextRole.CAPTION).apply { setTextColor(controls.colors.secondary) }, 8)
        val guideActions = PocketActionRow(controls)
        // Only HELP offers the settings button; MANUAL shows just collapse.
        if (state.phase == VibrationGuidePhase.HELP) {
            guideActions.addView(controls.actionButton(text(R.string.vibration_go_settings), true) {
                state.openSettings { target ->
                    activity.startActivity(Intent(
                        when (target) {
                            // SOUND opens the system sound settings, and HOME opens the main
                            // settings screen.
                            VibrationSettingsTarget.SOUND -> Settings.ACTION_SOUND_SETTINGS
                            VibrationSettingsTarget.HOME -> Settings.ACTION_SETTINGS
                        },
                    ))
                    true
                }
                // The redraw shows whatever phase openSettings left.
                render()
            }.apply { tag = "vibration.settings" })
        }
        guideActions.addView(controls.actionButton(text(R.string.vibration_collapse)) {
            // Collapse resets the shared state and redraws.
            state.reset()
            render()
        }.apply { tag = "vibration.collapse" })
        controls.add(this, guideActions, 16)
    }
}
