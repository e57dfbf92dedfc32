/*
 * Stores a per-platform default core id and optional per-game core overrides in a private
 * SharedPreferences file, under keys "platform.<id>" and "game.<id>" built from sanitized ids.
 * Reads pass through CoreDistributionPolicy, and resolvedCoreId prefers a game override over the
 * platform default. replaceCoreReferences rewrites stored references to a removed core and commits
 * them synchronously, while removalImpact only assesses the stored entries and writes nothing.
 */
package com.melravia.app

import android.content.Context

class CoreSelectionStore(context: Context) {
    private val prefs = context.getSharedPreferences("core-selection", Context.MODE_PRIVATE)

    /**
     * An unset platform starts from DEFAULT_GBA_CORE before resolveCoreId sees it.
     */
    fun platformDefault(platform: String): String = CoreDistributionPolicy.resolveCoreId(
        prefs.getString("platform.${safe(platform)}", DEFAULT_GBA_CORE),
    )

    fun setPlatformDefault(platform: String, coreId: String) {
        prefs.edit().putString("platform.${safe(platform)}", safe(coreId)).apply()
    }

    fun gameOverride(gameId: String): String? = CoreDistributionPolicy.gameOverride(
        prefs.getString("game.${safe(gameId)}", null),
    )

    fun setGameOverride(gameId: String, coreId: String?) {
        val editor = prefs.edit()
        val key = "game.${safe(gameId)}"
        // A null coreId deletes the override, so resolvedCoreId falls back to the platform
        // default.
        if (coreId == null) editor.remove(key) else editor.putString(key, safe(coreId))
        editor.apply()
    }

    fun resolvedCoreId(game: GameEntry): String = gameOverride(game.id) ?: platformDefault(game.platform)

    fun replaceCoreReferences(
        coreId: String,
        fallbackCoreId: String = DEFAULT_GBA_CORE,
    ): CoreSelectionRewrite {
        val rewrite = CoreSelectionRemovalPolicy.rewrite(
            entries = prefs.all,
            removedCoreId = safe(coreId),
            fallbackCoreId = safe(fallbackCoreId),
        )
        if (rewrite.replacements.isNotEmpty()) {
            // commit is used instead of apply so the outcome is known; check throws
            // IllegalStateException when the write fails, after the policy has already computed
            // the rewrite.
            check(
                prefs.edit().apply {
                    rewrite.replacements.forEach { (key, value) ->
                        if (value == null) remove(key) else putString(key, value)
                    }
                }.commit(),
            ) { "核心选择回退保存失败" }
        }
        return rewrite
    }

    /**
     * Game ids are passed through safe so the map keys match the suffixes of the stored "game."
     * keys.
     */
    fun removalImpact(coreId: String, games: List<GameEntry>): CoreRemovalImpact =
        CoreRemovalImpactPolicy.assess(
            entries = prefs.all,
            removedCoreId = safe(coreId),
            gameTitlesBySafeId = games.associate { game ->
                safe(game.id) to game.displayTitle
            },
        )

    // Restricts keys and ids to a safe character set; blank results fall back to "default".
    private fun safe(value: String): String = value
        .replace(Regex("[^A-Za-z0-9._-]"), "_")
        .ifBlank { "default" }

    companion object {
        const val DEFAULT_GBA_CORE = "mgba"
    }
}
