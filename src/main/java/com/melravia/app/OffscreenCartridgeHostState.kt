/*
 * Cartridge render specs together with the selected game id, if any.
 */
package com.melravia.app

data class OffscreenCartridgeHostState(
    val specs: List<CartridgeRenderSpec>,
    val selectedGameId: String?,
)
