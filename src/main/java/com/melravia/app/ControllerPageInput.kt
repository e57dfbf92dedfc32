/*
 * Classifies input events as controller input that should block the page, and checks whether sets
 * of controller actions reach the game. key and motion pass the event source and the device's
 * sources into blocksPage, using 0 when there is no device. The game checks count only actions
 * that have a retroId.
 */
package com.melravia.app

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

object ControllerPageInput {
    fun blocksPage(
        source: Int,
        deviceSources: Int = 0,
        gamepadButton: Boolean = false,
    ): Boolean {
        // A keyboard source only counts when it also reports gamepad or joystick.
        fun controllerSources(value: Int): Boolean {
            if (!hasStandardControllerSource(value)) return false
            val keyboard = value and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD
            return !keyboard ||
                value and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                value and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        }
        // A key whose keycode is a gamepad button blocks the page even when neither source
        // qualifies.
        return controllerSources(source) || controllerSources(deviceSources) || gamepadButton
    }

    fun key(event: KeyEvent): Boolean =
        blocksPage(event.source, event.device?.sources ?: 0, KeyEvent.isGamepadButton(event.keyCode))

    fun motion(event: MotionEvent): Boolean =
        blocksPage(event.source, event.device?.sources ?: 0)

    fun activatesGame(
        validIntent: Boolean,
        actions: Set<ControllerAction>,
    ): Boolean = validIntent && actions.any { it.retroId != null }

    fun carriesGameInput(
        mapped: Set<ControllerAction>,
        pressed: Set<ControllerAction>,
        released: Set<ControllerAction>,
    ): Boolean = sequenceOf(mapped, pressed, released)
        .flatMap(Set<ControllerAction>::asSequence)
        .any { it.retroId != null }
}
