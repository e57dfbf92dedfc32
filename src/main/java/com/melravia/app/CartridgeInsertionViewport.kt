package com.melravia.app

/** Width and height of the insertion viewport. */
data class CartridgeInsertionViewport(
    val width: Int,
    val height: Int
)
