/*
 * Decides how a UI haptic request is delivered using only the lambdas it is given, so the routing
 * itself calls no Android API. Every platform call goes through platformOr, so a RuntimeException
 * becomes a failed step and does not escape to the caller.
 */
@file:JvmName("UiHapticsKt")

package com.melravia.app

/**
 * Only RuntimeException is caught, and other throwables still propagate.
 */
private inline fun <T> platformOr(fallback: T, work: () -> T): T = try {
    work()
} catch (_: RuntimeException) {
    fallback
}

// Null when the legacy setting could not be read.
internal fun directTouchAllowed(
    sdk: Int,
    legacySetting: () -> Boolean,
): Boolean? = if (sdk >= 33) true else platformOr<Boolean?>(null, legacySetting)

// Tries a predefined vibrator effect, then a plain pulse, then the view's own haptic feedback.
internal fun dispatchUiHaptic(
    level: Int,
    directAllowed: () -> Boolean?,
    motor: () -> HandsetMotor?,
    viewFeedback: () -> Boolean,
): UiHapticDispatchResult {
    if (level <= 0) return UiHapticDispatchResult(UiHapticRoute.NOT_REQUESTED)
    val directState = directAllowed()
    if (directState == false) {
        return UiHapticDispatchResult(UiHapticRoute.SYSTEM_TOUCH_FEEDBACK_DISABLED)
    }
    // A null state, meaning the setting was unreadable, is not a refusal. The motor is skipped,
    // but view feedback is still tried.
    val permittedByPlatform = directState == true
    val handset = if (permittedByPlatform) platformOr<HandsetMotor?>(null) { motor() } else null
    if (handset != null) {
        // A preset counts only if both the support check and the play call succeed. A throw in
        // either moves on to the pulse.
        if (platformOr(false) { handset.supportsPreset(level) } &&
            platformOr(false) { handset.playPreset(level); true }
        ) {
            return UiHapticDispatchResult(UiHapticRoute.VIBRATOR_PRESET)
        }
        if (platformOr(false) { handset.playPulse(level); true }) {
            return UiHapticDispatchResult(UiHapticRoute.VIBRATOR_PULSE)
        }
    }
    val viewDelivered = platformOr(false, viewFeedback)
    return UiHapticDispatchResult(
        when {
            viewDelivered -> UiHapticRoute.VIEW
            // NO_VIBRATOR needs permission plus no motor. For example, a null state with failed
            // view feedback gives FAILED, not NO_VIBRATOR.
            permittedByPlatform && handset == null -> UiHapticRoute.NO_VIBRATOR
            else -> UiHapticRoute.FAILED
        },
    )
}
