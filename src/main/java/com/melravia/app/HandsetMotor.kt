/*
 * Declares vibration playback by preset level or by pulse, with a preset capability check.
 */
package com.melravia.app

/**
 * 把一段脉冲描述交给机身的振动能力。
 */
interface HandsetMotor {
    fun playPreset(level: Int)
    fun playPulse(level: Int)
    fun supportsPreset(level: Int): Boolean
}
