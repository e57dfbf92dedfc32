/*
 * Holds the state of the vibration guide: test limits how often vibration tests run, openSettings
 * tries each settings screen in turn, and the later paused and resumed calls detect the user
 * coming back from settings.
 */
package com.melravia.app.ui

internal class VibrationGuideState {
    var phase = VibrationGuidePhase.IDLE
        private set
    private var awaitingSettings = false
    private var departed = false
    /**
     * reset leaves this unchanged, so the 300 ms limit still applies across a reset.
     */
    private var lastTestAt: Long? = null

    fun reset() {
        phase = VibrationGuidePhase.IDLE
        awaitingSettings = false
        departed = false
    }

    fun help() {
        phase = VibrationGuidePhase.HELP
    }

    fun test(
        now: Long,
        enabled: Boolean,
        foreground: Boolean,
    ): Boolean {
        if (!enabled || !foreground) return false
        // Calls within 300 ms are rejected and do not move the timestamp; tests at 1000 then 1250
        // give false, and a test at 1300 gives true.
        lastTestAt?.let { last -> if (now - last < 300L) return false }
        lastTestAt = now
        phase = VibrationGuidePhase.TESTED
        return true
    }

    fun openSettings(launch: (VibrationSettingsTarget) -> Boolean) {
        awaitingSettings = true
        departed = false
        // any stops at the first target whose launch returns true; a RuntimeException counts as
        // failure, and targets are tried as SOUND then HOME.
        if (VibrationSettingsTarget.entries.any { target ->
                try {
                    launch(target)
                } catch (e: RuntimeException) {
                    false
                }
            }
        ) {
            return
        }
        // No screen opened, so the guide switches to manual instructions.
        awaitingSettings = false
        phase = VibrationGuidePhase.MANUAL
    }

    fun paused() {
        if (awaitingSettings) departed = true
    }

    fun resumed(): Boolean {
        // This returns true only if a pause came after openSettings succeeded, so a resume without
        // leaving the app does nothing.
        if (!awaitingSettings || !departed) return false
        awaitingSettings = false
        departed = false
        phase = VibrationGuidePhase.RETURNED
        return true
    }
}
