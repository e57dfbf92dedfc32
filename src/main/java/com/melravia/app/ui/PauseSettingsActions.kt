/*
 * Bundles the callbacks a pause settings screen uses to read and change the skin, video filter,
 * controller device and bindings, and to connect a controller. Reads are lambdas, so each call
 * gets the current value, and every change callback except connect returns a Boolean.
 */
package com.melravia.app.ui

import com.melravia.app.ConnectedControllerDevice
import com.melravia.app.ControllerAction
import com.melravia.app.ControllerControl
import com.melravia.app.VideoFilter

data class PauseSettingsActions(
    val skins: () -> List<PauseSkinChoice>,
    val selectedSkin: () -> String,
    val selectSkin: (String) -> Boolean,
    val filter: () -> VideoFilter,
    val selectFilter: (VideoFilter) -> Boolean,
    val devices: () -> List<ConnectedControllerDevice>,
    val selectDevice: (Int) -> Boolean,
    val bind: (Int, ControllerAction, ControllerControl) -> Boolean,
    val reset: (Int) -> Boolean,
    val connect: () -> Unit,
)
