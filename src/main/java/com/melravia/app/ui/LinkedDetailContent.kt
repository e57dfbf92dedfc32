/*
 * Immutable snapshot of one linked game's detail view: its identity, display title and default
 * title, platform, save list with a selected save number, an optional cover bitmap, a missing-ROM
 * flag and a cartridge appearance.
 */
package com.melravia.app.ui

import android.graphics.Bitmap
import com.melravia.app.CartridgeAppearance

/**
 * Being a data class, equality compares every field, including the cover bitmap reference and the
 * save list.
 */
data class LinkedDetailContent(
    val gameId: String,
    val title: String,
    val platform: String,
    val saves: List<LinkedDetailSave>,
    val selectedSave: Int,
    val cover: Bitmap?,
    val missingRom: Boolean,
    val appearance: CartridgeAppearance,
    val defaultTitle: String,
    val hasCustomTitle: Boolean = false,
)
