package com.melravia.app

/** Visual identity for one demo cartridge. */
data class DemoCartridgeProfile(
    val gameId: String,
    val title: String,
    val modelAsset: String,
    val coverAsset: String? = null,
    val accent: Int,
    val shellColor: Int,
    val realGame: GameEntry? = null
)
