package com.melravia.app

/** Icon ink and backing colours used over image backgrounds. */
data class CartridgeBackgroundIconStyle(
    val ink: Int,
    val backing: Int,
)
