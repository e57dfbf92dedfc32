/*
 * Maps a feedback event to its sound family, its output levels and its playback gain.
 */
@file:JvmName("UiFeedbackPolicyKt")

package com.melravia.app

fun uiFeedbackSoundFamily(event: UiFeedbackEvent): UiFeedbackSoundFamily = when (event) {
    UiFeedbackEvent.NAVIGATE,
    UiFeedbackEvent.CONFIRM -> UiFeedbackSoundFamily.ACTION

    UiFeedbackEvent.BACK,
    UiFeedbackEvent.DETAIL_OPEN,
    UiFeedbackEvent.DETAIL_CLOSE -> UiFeedbackSoundFamily.TRANSITION

    UiFeedbackEvent.SELECT -> UiFeedbackSoundFamily.CARTRIDGE_GLIDE

    UiFeedbackEvent.SEAT -> UiFeedbackSoundFamily.CARTRIDGE_SEAT
}

fun uiFeedbackLevels(
    event: UiFeedbackEvent,
    uiVolume: Int,
    vibration: Boolean,
    strength: HapticStrength,
    soundAllowed: Boolean = true,
    touchAllowed: Boolean = true
): UiFeedbackLevels {
    val effectiveStrength = TouchFeedbackPolicy.resolveHapticStrength(vibration, strength)
    // For strengths other than OFF or LIGHT, the level is the event's base minus one, but at least
    // 1: SEAT 3 gives 2 and CONFIRM 1 gives 1. LIGHT gives 1, and a base of 0 gives 0.
    val haptic =
        if (!touchAllowed || effectiveStrength == HapticStrength.OFF || event.haptic == 0) {
            0
        } else if (effectiveStrength == HapticStrength.LIGHT) {
            1
        } else {
            (event.haptic - 1).coerceAtLeast(1)
        }
    // Volume is clamped to 0..100 and scaled, so 40 gives 0.4 and 150 gives 1.0.
    return UiFeedbackLevels(
        sound = if (soundAllowed) uiVolume.coerceIn(0, 100) / 100f else 0f,
        haptic = haptic
    )
}

/**
 * SELECT plays at 90% of the clamped level, so 0.5 becomes 0.45.
 */
fun uiFeedbackPlaybackGain(event: UiFeedbackEvent, soundLevel: Float): Float =
    soundLevel.coerceIn(0f, 1f) * if (event == UiFeedbackEvent.SELECT) 0.90f else 1f
