/*
 * Sound groups for events, each naming the asset it plays.
 */
package com.melravia.app

enum class UiFeedbackSoundFamily(val assetName: String) {
    ACTION("ui_action"),
    TRANSITION("ui_transition"),
    CARTRIDGE_GLIDE("ui_cartridge_glide"),
    CARTRIDGE_SEAT("ui_cartridge_seat")
}
