/*
 * Keeps per-game appearances in memory, loaded once at construction and written through on every
 * change. The write happens before the cache is updated, so a write that throws leaves the cache
 * as it was. Games without an entry read as the default appearance.
 */
package com.melravia.app

import android.content.Context
import kotlin.random.Random

class CartridgeAppearanceStore(
    readAll: () -> Map<String, String>,
    private val write: (String, String) -> Unit,
) {

    private val values = readAll()
        .mapValues { (_, encoded) -> CartridgeAppearance.decode(encoded) }
        .toMutableMap()

    constructor(context: Context) : this(LibraryStatePreferences(context, "cartridge-appearance"))

    /**
     * commit runs synchronously, and check throws IllegalStateException when it returns false.
     */
    private constructor(prefs: LibraryStatePreferences) : this({ prefs.getAll() }, { gameId, encoded ->
        check(prefs.edit().putString(gameId, encoded).commit()) { "外观保存失败" }
    })

    fun get(gameId: String): CartridgeAppearance = values[gameId] ?: CartridgeAppearance()

    fun snapshot(): Map<String, CartridgeAppearance> = values.toMap()

    fun initializeForImport(
        gameId: String,
        random: Random = Random.Default,
    ): CartridgeAppearance {
        require(gameId.isNotBlank())
        // An existing entry is returned unchanged, so importing the same game twice keeps its
        // first random appearance.
        values[gameId]?.let { persisted -> return persisted }
        val initial = CartridgeAppearance(
            colorId = APPROVED_CARTRIDGE_SHELL_COLORS.random(random).id,
            materialId = CartridgeShellMaterial.entries.random(random).presetId,
        )
        write(gameId, initial.encode())
        values[gameId] = initial
        return initial
    }

    fun setColor(gameId: String, color: Int?) {
        val requested = color ?: DEFAULT_CARTRIDGE_SHELL_COLOR
        // The color must match an approved argb exactly, and null selects the default color.
        val colorId = APPROVED_CARTRIDGE_SHELL_COLORS
            .firstOrNull { option -> option.argb == requested }
            ?.id ?: throw IllegalArgumentException("不支持的卡带颜色")
        save(gameId, get(gameId).copy(colorId = colorId))
    }

    fun setMaterial(gameId: String, material: CartridgeShellMaterial) {
        save(gameId, get(gameId).copy(materialId = material.presetId))
    }

    private fun save(gameId: String, updated: CartridgeAppearance) {
        require(gameId.isNotBlank())
        // An unchanged value skips the write.
        if (get(gameId) == updated) return
        write(gameId, updated.encode())
        values[gameId] = updated
    }
}
