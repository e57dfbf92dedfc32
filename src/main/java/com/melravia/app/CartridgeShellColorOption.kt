/*
 * Pairs a shell color id and display name with its ARGB value.
 */
package com.melravia.app

data class CartridgeShellColorOption(
    val id: String,
    val displayName: String,
    val argb: Int,
)
