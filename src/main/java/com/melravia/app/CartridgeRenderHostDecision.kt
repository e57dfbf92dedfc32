/*
 * Outcome of one lifecycle transition: the host's next mode and which work it may keep running.
 */
package com.melravia.app

data class CartridgeRenderHostDecision(
    val mode: CartridgeRenderHostMode,
    val scheduleFrames: Boolean,
    val allowPreloads: Boolean,
    val retainEngine: Boolean,
    val requiresRecreation: Boolean
)
