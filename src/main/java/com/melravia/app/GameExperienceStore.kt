/*
 * Stores per-game overrides of the app's experience settings in a private SharedPreferences file
 * and merges them with the global AppPreferences. Reads go through override(), which rebuilds a
 * GameExperienceOverride from flat keys under a hashed per-game prefix. It returns null when
 * nothing is stored or when a required key is missing or malformed. Writes funnel through
 * saveSnapshot, which rewrites the game's whole key set in one edit. Most public set and clear
 * methods are read-modify-write: they read the current override, change one facet and pass the
 * remaining facets' overrides through unchanged. Each facet is stored as a value plus a
 * "FollowsGlobal" flag, where true means the facet defers to the global setting.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.security.MessageDigest

class GameExperienceStore(context: Context) {
    /**
     * One file holds every game's keys, so games are kept apart only by the prefix that
     * prefix(gameId) puts on each key.
     */
    private val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * When override() yields null, whether because nothing is stored or because the stored data
     * could not be read, the resolver receives null for the whole override.
     */
    fun resolve(gameId: String, global: AppPreferences): ResolvedGameExperience =
        GameExperienceResolver.resolve(global, override(gameId))

    /**
     * Every throwing read inside runCatching discards the whole override, not just one facet. That
     * covers requireNotNull on a missing string, enumValueOf on an unknown name, and check in
     * requiredFloat. So a single corrupt key makes the game behave as if it had no override at
     * all.
     */
    fun override(gameId: String): GameExperienceOverride? {
        val prefix = prefix(gameId)
        // saveSnapshot writes this marker and clear removes it; without it, any other keys under
        // the prefix are ignored.
        if (!prefs.getBoolean("$prefix.exists", false)) return null
        return runCatching {
            GameExperienceOverride(
                experiencePreset = enumValue(prefs, "$prefix.preset"),
                filterOverride = if (prefs.contains("$prefix.filterFollowsGlobal")) {
                    // A present flag set to true means the filter follows global, giving null. Set
                    // to false, the stored filter name must exist and be recognised by
                    // VideoFilter, or the whole read fails.
                    if (prefs.getBoolean("$prefix.filterFollowsGlobal", false)) {
                        null
                    } else {
                        requireNotNull(
                            VideoFilter.fromStoredNameOrNull(
                                requireNotNull(prefs.getString("$prefix.filter", null)),
                            ),
                        )
                    }
                } else {
                    // When the flag key is absent, the stored filter is taken as an override
                    // rather than as following global, and it is still required.
                    requireNotNull(
                        VideoFilter.fromStoredNameOrNull(
                            requireNotNull(prefs.getString("$prefix.filter", null)),
                        ),
                    )
                },
                displayModeOverride = if (prefs.contains("$prefix.geometryFollowsGlobal")) {
                    // Same flag scheme as the filter: true gives null, false requires a stored
                    // DisplayMode name.
                    if (prefs.getBoolean("$prefix.geometryFollowsGlobal", false)) {
                        null
                    } else {
                        enumValue<DisplayMode>(prefs, "$prefix.displayMode")
                    }
                } else {
                    // With no flag key, the stored display mode counts as an override and must
                    // parse, or the read fails.
                    enumValue<DisplayMode>(prefs, "$prefix.displayMode")
                },
                hideTouchWithControllerOverride = if (prefs.contains("$prefix.hideTouchFollowsGlobal")) {
                    if (prefs.getBoolean("$prefix.hideTouchFollowsGlobal", false)) {
                        null
                    } else {
                        // Unlike the other facets, a missing hideTouch value does not fail the
                        // read; it defaults to true.
                        prefs.getBoolean("$prefix.hideTouch", true)
                    }
                } else {
                    prefs.getBoolean("$prefix.hideTouch", true)
                },
                controllerSkinOverride = if (prefs.contains("$prefix.skinFollowsGlobal")) {
                    if (prefs.getBoolean("$prefix.skinFollowsGlobal", false)) {
                        null
                    } else {
                        // The NO_SKIN sentinel maps back to a null skinId, and a missing skin key
                        // is also null. The theme, however, is required.
                        ControllerSkinOverride(
                            skinId = prefs.getString("$prefix.skin", null)
                                .takeUnless { it == NO_SKIN },
                            theme = enumValue(prefs, "$prefix.theme"),
                        )
                    }
                } else {
                    // With no flag key, the skin and theme are read as an override, with the same
                    // sentinel handling.
                    ControllerSkinOverride(
                        skinId = prefs.getString("$prefix.skin", null)
                            .takeUnless { it == NO_SKIN },
                        theme = enumValue(prefs, "$prefix.theme"),
                    )
                },
                orientationPreferenceOverride = if (
                    prefs.contains("$prefix.orientationFollowsGlobal")
                ) {
                    // True gives null; false requires a stored GameplayOrientationPreference name.
                    if (prefs.getBoolean(
                            "$prefix.orientationFollowsGlobal",
                            false,
                        )
                    ) {
                        null
                    } else {
                        enumValue<GameplayOrientationPreference>(
                            prefs,
                            "$prefix.orientation",
                        )
                    }
                } else if (prefs.contains("$prefix.orientation")) {
                    // With no flag but a stored value, that value is the override.
                    enumValue<GameplayOrientationPreference>(prefs, "$prefix.orientation")
                } else {
                    // When both the flag and the value are absent, the result is a LANDSCAPE
                    // override rather than null or a failed read.
                    GameplayOrientationPreference.LANDSCAPE
                },
                touchControlsOverride = if (
                    prefs.contains("$prefix.touchFollowsGlobal") &&
                    prefs.getBoolean("$prefix.touchFollowsGlobal", false)
                ) {
                    // A missing flag is treated like false, so touch controls are read as an
                    // override.
                    null
                } else {
                    // Every touch float is required, so one missing or non-finite value discards
                    // the whole override.
                    requiredTouchControls(prefs, prefix)
                },
            )
        }.getOrNull()
    }

    /**
     * Re-persists the existing override set unchanged, with preferences supplying the values
     * written for facets that follow global. With no readable override, null is passed for every
     * facet.
     */
    fun save(gameId: String, preferences: AppPreferences): ResolvedGameExperience {
        val override = override(gameId)
        return saveSnapshot(
            gameId = gameId,
            preferences = preferences,
            filterOverride = override?.filterOverride,
            displayModeOverride = override?.displayModeOverride,
            controllerSkinOverride = override?.controllerSkinOverride,
            hideTouchWithControllerOverride =
                override?.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                override?.orientationPreferenceOverride,
            touchControlsOverride = override?.touchControlsOverride,
        )
    }

    /**
     * Pins the filter to preferences.filter as an override and carries every other facet's
     * existing override across.
     */
    fun saveWithDisplayOverride(
        gameId: String,
        preferences: AppPreferences,
    ): ResolvedGameExperience {
        val override = override(gameId)
        return saveSnapshot(
            gameId = gameId,
            preferences = preferences,
            filterOverride = preferences.filter,
            displayModeOverride = override?.displayModeOverride,
            controllerSkinOverride = override?.controllerSkinOverride,
            hideTouchWithControllerOverride =
                override?.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                override?.orientationPreferenceOverride,
            touchControlsOverride = override?.touchControlsOverride,
        )
    }

    /** 让所有带显示滤镜覆盖的游戏重新跟随全局滤镜，返回受影响的游戏数。 */
    fun clearDisplayFilterOverrides(): Int {
        // DisplayFilterScopePolicy chooses the prefixes from all keys in the file, so games other
        // than the caller's can be affected.
        val prefixes =
            DisplayFilterScopePolicy.prefixesWithDisplayFilterScope(prefs.all.keys)
        if (prefixes.isEmpty()) return 0
        prefs.edit {
            // Only the flag is flipped; the stored filter value stays. override() then returns a
            // null filter for that game because the flag reads true.
            prefixes.forEach { prefix -> putBoolean("$prefix.filterFollowsGlobal", true) }
        }
        return prefixes.size
    }

    /**
     * Pins the filter, display mode, skin with theme, hide-touch and touch controls to the values
     * in preferences. Only orientation keeps its existing override, which is read here inside the
     * argument list.
     */
    fun saveWithExperienceOverrides(
        gameId: String,
        preferences: AppPreferences,
    ): ResolvedGameExperience =
        saveSnapshot(
            gameId = gameId,
            preferences = preferences,
            filterOverride = preferences.filter,
            displayModeOverride = preferences.displayMode,
            controllerSkinOverride = ControllerSkinOverride(
                skinId = preferences.controllerSkinId,
                theme = preferences.theme,
            ),
            hideTouchWithControllerOverride =
                preferences.hideTouchWithController,
            orientationPreferenceOverride =
                override(gameId)?.orientationPreferenceOverride,
            touchControlsOverride = preferences.touchControls,
        )

    /**
     * Pins only the display mode to preferences.displayMode; the other facets keep their existing
     * overrides.
     */
    fun saveWithGeometryOverride(
        gameId: String,
        preferences: AppPreferences,
    ): ResolvedGameExperience {
        val override = override(gameId)
        return saveSnapshot(
            gameId = gameId,
            preferences = preferences,
            filterOverride = override?.filterOverride,
            displayModeOverride = preferences.displayMode,
            controllerSkinOverride = override?.controllerSkinOverride,
            hideTouchWithControllerOverride =
                override?.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                override?.orientationPreferenceOverride,
            touchControlsOverride = override?.touchControlsOverride,
        )
    }

    /**
     * This is the single write path for a game. It always writes a value key and a flag for every
     * facet, so later reads never hit a missing value key. For a facet with no override, the value
     * comes from preferences.
     */
    private fun saveSnapshot(
        gameId: String,
        preferences: AppPreferences,
        filterOverride: VideoFilter?,
        displayModeOverride: DisplayMode?,
        controllerSkinOverride: ControllerSkinOverride?,
        hideTouchWithControllerOverride: Boolean?,
        orientationPreferenceOverride: GameplayOrientationPreference?,
        touchControlsOverride: TouchControlsPreferences?,
    ): ResolvedGameExperience {
        // A blank id throws IllegalArgumentException before any key is built or written.
        require(gameId.isNotBlank()) { "游戏 ID 不能为空" }
        // How preferences and the per-facet values combine into the override is left to
        // GameExperienceOverride.from; the keys below are written from its result.
        val override = GameExperienceOverride.from(
            preferences = preferences,
            filterOverride = filterOverride,
            displayModeOverride = displayModeOverride,
            controllerSkinOverride = controllerSkinOverride,
            hideTouchWithControllerOverride = hideTouchWithControllerOverride,
            orientationPreferenceOverride = orientationPreferenceOverride,
            touchControlsOverride = touchControlsOverride,
        )
        val prefix = prefix(gameId)
        prefs.edit {
            putBoolean("$prefix.exists", true)
            putString("$prefix.preset", override.experiencePreset.name)
            // The theme is written even when the skin follows global, because override() requires
            // it whenever the skin flag is false or absent.
            putString(
                "$prefix.theme",
                override.controllerSkinOverride?.theme?.name
                    ?: preferences.theme.name,
            )
            putString(
                "$prefix.filter",
                override.filterOverride?.name ?: preferences.filter.name,
            )
            putBoolean(
                "$prefix.filterFollowsGlobal",
                override.filterOverride == null,
            )
            putString(
                "$prefix.displayMode",
                override.displayModeOverride?.name ?: preferences.displayMode.name,
            )
            putBoolean(
                "$prefix.geometryFollowsGlobal",
                override.displayModeOverride == null,
            )
            putBoolean(
                "$prefix.hideTouch",
                override.hideTouchWithControllerOverride
                    ?: preferences.hideTouchWithController,
            )
            putBoolean(
                "$prefix.hideTouchFollowsGlobal",
                override.hideTouchWithControllerOverride == null,
            )
            // A null skinId, and a skin that follows global, are both stored as NO_SKIN, which
            // override() turns back into null.
            putString(
                "$prefix.skin",
                override.controllerSkinOverride?.skinId ?: NO_SKIN,
            )
            putBoolean(
                "$prefix.skinFollowsGlobal",
                override.controllerSkinOverride == null,
            )
            // The orientation value is always written. That stops a later read from falling
            // through to the LANDSCAPE default, which only applies when the value is absent.
            putString(
                "$prefix.orientation",
                override.orientationPreferenceOverride?.name
                    ?: preferences.orientationPreference.name,
            )
            putBoolean(
                "$prefix.orientationFollowsGlobal",
                override.orientationPreferenceOverride == null,
            )
            putBoolean("$prefix.touchFollowsGlobal", override.touchControlsOverride == null)
            // Scale and opacity are written unclamped; requiredTouchControls clamps them when they
            // are read back.
            putTouchControls(
                prefix = prefix,
                value = override.touchControlsOverride ?: preferences.touchControls,
            )
        }
        // The result is resolved from the in-memory values just saved, not from a fresh read of
        // the file.
        return GameExperienceResolver.resolve(preferences, override)
    }

    /**
     * Starts from the game's current effective preferences, applies the preset, then pins every
     * facet except orientation through saveWithExperienceOverrides.
     */
    fun applyPreset(
        gameId: String,
        global: AppPreferences,
        preset: ExperiencePreset,
    ): ResolvedGameExperience {
        // CUSTOM is rejected with IllegalArgumentException before anything is read or written.
        require(preset != ExperiencePreset.CUSTOM) { "自定义不是可直接应用的体验预设" }
        val current = resolve(gameId, global).preferences
        return saveWithExperienceOverrides(gameId, current.applyPreset(preset))
    }

    fun setOrientation(
        gameId: String,
        global: AppPreferences,
        orientation: GameplayOrientationPreference,
    ): ResolvedGameExperience {
        // The requested orientation is copied into the effective preferences as well as passed as
        // the override, so the value written and the flag agree.
        val preferences = resolve(gameId, global).preferences.copy(
            orientationPreference = orientation,
        )
        val override = override(gameId)
        return saveSnapshot(
            gameId = gameId,
            preferences = preferences,
            filterOverride = override?.filterOverride,
            displayModeOverride = override?.displayModeOverride,
            controllerSkinOverride = override?.controllerSkinOverride,
            hideTouchWithControllerOverride =
                override?.hideTouchWithControllerOverride,
            orientationPreferenceOverride = orientation,
            touchControlsOverride = override?.touchControlsOverride,
        )
    }

    fun clearOrientationOverride(
        gameId: String,
        global: AppPreferences,
    ): ResolvedGameExperience {
        // With no readable override, nothing is written and the global resolution is returned, so
        // any unreadable keys stay in place.
        val current = override(gameId) ?: return resolve(gameId, global)
        // current.applyTo(global) rebuilds the effective settings, and orientation is reset to the
        // global value so the stored value matches what the game now follows.
        return saveSnapshot(
            gameId = gameId,
            preferences = current.applyTo(global).copy(
                orientationPreference = global.orientationPreference,
            ),
            filterOverride = current.filterOverride,
            displayModeOverride = current.displayModeOverride,
            controllerSkinOverride = current.controllerSkinOverride,
            hideTouchWithControllerOverride =
                current.hideTouchWithControllerOverride,
            orientationPreferenceOverride = null,
            touchControlsOverride = current.touchControlsOverride,
        )
    }

    /**
     * The preset is applied to the effective preferences, but only the resulting filter is pinned
     * as an override. The other facets keep their existing override state.
     */
    fun setDisplayPreset(
        gameId: String,
        global: AppPreferences,
        preset: DisplayPreset,
    ): ResolvedGameExperience =
        saveWithDisplayOverride(
            gameId = gameId,
            preferences = preset.applyTo(resolve(gameId, global).preferences),
        )

    fun clearDisplayOverride(
        gameId: String,
        global: AppPreferences,
    ): ResolvedGameExperience {
        // A game with nothing readable stored is left untouched.
        val current = override(gameId) ?: return resolve(gameId, global)
        // The filter goes back to following global, and the stored value is reset to the global
        // filter.
        return saveSnapshot(
            gameId = gameId,
            preferences = current.applyTo(global).copy(filter = global.filter),
            filterOverride = null,
            displayModeOverride = current.displayModeOverride,
            controllerSkinOverride = current.controllerSkinOverride,
            hideTouchWithControllerOverride = current.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                current.orientationPreferenceOverride,
            touchControlsOverride = current.touchControlsOverride,
        )
    }

    /**
     * Marks the preset CUSTOM and pins only the display mode.
     */
    fun setGeometry(
        gameId: String,
        global: AppPreferences,
        displayMode: DisplayMode,
    ): ResolvedGameExperience =
        saveWithGeometryOverride(
            gameId = gameId,
            preferences = resolve(gameId, global).preferences.copy(
                experiencePreset = ExperiencePreset.CUSTOM,
                displayMode = displayMode,
            ),
        )

    fun clearGeometryOverride(
        gameId: String,
        global: AppPreferences,
    ): ResolvedGameExperience {
        // The display mode reverts to global; the other facets' overrides survive.
        val current = override(gameId) ?: return resolve(gameId, global)
        return saveSnapshot(
            gameId = gameId,
            preferences = current.applyTo(global)
                .copy(displayMode = global.displayMode),
            filterOverride = current.filterOverride,
            displayModeOverride = null,
            controllerSkinOverride = current.controllerSkinOverride,
            hideTouchWithControllerOverride =
                current.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                current.orientationPreferenceOverride,
            touchControlsOverride = current.touchControlsOverride,
        )
    }

    /**
     * Setting a skin also forces the MINIMAL theme and the CUSTOM preset, and it pins the skin and
     * theme together as one override. A null skinId is saved as NO_SKIN.
     */
    fun setControllerSkin(
        gameId: String,
        global: AppPreferences,
        skinId: String?,
    ): ResolvedGameExperience {
        val current = resolve(gameId, global).preferences.copy(
            experiencePreset = ExperiencePreset.CUSTOM,
            theme = AppTheme.MINIMAL,
            controllerSkinId = skinId,
        )
        val override = override(gameId)
        return saveSnapshot(
            gameId = gameId,
            preferences = current,
            filterOverride = override?.filterOverride,
            displayModeOverride = override?.displayModeOverride,
            controllerSkinOverride = ControllerSkinOverride(
                skinId = skinId,
                theme = current.theme,
            ),
            hideTouchWithControllerOverride =
                override?.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                override?.orientationPreferenceOverride,
            touchControlsOverride = override?.touchControlsOverride,
        )
    }

    fun clearControllerSkinOverride(
        gameId: String,
        global: AppPreferences,
    ): ResolvedGameExperience {
        // Nothing is written when no override can be read.
        val current = override(gameId) ?: return resolve(gameId, global)
        // Both theme and skin id revert to global, because they are stored as a single skin
        // override.
        val resolved = current.applyTo(global)
        return saveSnapshot(
            gameId = gameId,
            preferences = resolved.copy(
                theme = global.theme,
                controllerSkinId = global.controllerSkinId,
            ),
            filterOverride = current.filterOverride,
            displayModeOverride = current.displayModeOverride,
            controllerSkinOverride = null,
            hideTouchWithControllerOverride =
                current.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                current.orientationPreferenceOverride,
            touchControlsOverride = current.touchControlsOverride,
        )
    }

    /**
     * Marks the preset CUSTOM and pins the given touch controls. Scale and opacity are saved as
     * given but clamped on the next read.
     */
    fun setTouchControls(
        gameId: String,
        global: AppPreferences,
        touchControls: TouchControlsPreferences,
    ): ResolvedGameExperience {
        val current = override(gameId)
        return saveSnapshot(
            gameId = gameId,
            preferences = resolve(gameId, global).preferences.copy(
                experiencePreset = ExperiencePreset.CUSTOM,
                touchControls = touchControls,
            ),
            filterOverride = current?.filterOverride,
            displayModeOverride = current?.displayModeOverride,
            controllerSkinOverride = current?.controllerSkinOverride,
            hideTouchWithControllerOverride =
                current?.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                current?.orientationPreferenceOverride,
            touchControlsOverride = touchControls,
        )
    }

    fun clearTouchControlsOverride(
        gameId: String,
        global: AppPreferences,
    ): ResolvedGameExperience {
        // A game with nothing readable stored is left untouched.
        val current = override(gameId) ?: return resolve(gameId, global)
        // Touch controls revert to the global copy and stop being read as an override.
        return saveSnapshot(
            gameId = gameId,
            preferences = current.applyTo(global)
                .copy(touchControls = global.touchControls),
            filterOverride = current.filterOverride,
            displayModeOverride = current.displayModeOverride,
            controllerSkinOverride = current.controllerSkinOverride,
            hideTouchWithControllerOverride = current.hideTouchWithControllerOverride,
            orientationPreferenceOverride =
                current.orientationPreferenceOverride,
            touchControlsOverride = null,
        )
    }

    /**
     * Marks the preset CUSTOM and pins the hide-touch flag; the other facets keep their existing
     * overrides.
     */
    fun setHideTouchWithController(
        gameId: String,
        global: AppPreferences,
        hideTouchWithController: Boolean,
    ): ResolvedGameExperience {
        val current = override(gameId)
        return saveSnapshot(
            gameId = gameId,
            preferences = resolve(gameId, global).preferences.copy(
                experiencePreset = ExperiencePreset.CUSTOM,
                hideTouchWithController = hideTouchWithController,
            ),
            filterOverride = current?.filterOverride,
            displayModeOverride = current?.displayModeOverride,
            controllerSkinOverride = current?.controllerSkinOverride,
            hideTouchWithControllerOverride = hideTouchWithController,
            orientationPreferenceOverride =
                current?.orientationPreferenceOverride,
            touchControlsOverride = current?.touchControlsOverride,
        )
    }

    fun clearHideTouchWithControllerOverride(
        gameId: String,
        global: AppPreferences,
    ): ResolvedGameExperience {
        // Nothing is written when no override can be read.
        val current = override(gameId) ?: return resolve(gameId, global)
        // The stored hideTouch value is reset to the global one and its flag set to true.
        return saveSnapshot(
            gameId = gameId,
            preferences = current.applyTo(global).copy(
                hideTouchWithController = global.hideTouchWithController,
            ),
            filterOverride = current.filterOverride,
            displayModeOverride = current.displayModeOverride,
            controllerSkinOverride = current.controllerSkinOverride,
            hideTouchWithControllerOverride = null,
            orientationPreferenceOverride =
                current.orientationPreferenceOverride,
            touchControlsOverride = current.touchControlsOverride,
        )
    }

    /**
     * Works even when the stored data is unreadable, because it removes keys by prefix instead of
     * reading them.
     */
    fun clear(gameId: String, global: AppPreferences): ResolvedGameExperience {
        val prefix = prefix(gameId)
        prefs.edit {
            // The trailing dot stops one game's removal from matching another prefix that merely
            // starts with the same characters. The keys come from a snapshot taken by prefs.all.
            prefs.all.keys
                .filter { it.startsWith("$prefix.") }
                .forEach { remove(it) }
        }
        // Every scope is reported as GLOBAL directly, without going through
        // GameExperienceResolver.
        return ResolvedGameExperience(
            preferences = global,
            scope = GameExperienceScope.GLOBAL,
            displayScope = GameExperienceScope.GLOBAL,
            skinScope = GameExperienceScope.GLOBAL,
            controllerVisibilityScope = GameExperienceScope.GLOBAL,
            geometryScope = GameExperienceScope.GLOBAL,
            touchScope = GameExperienceScope.GLOBAL,
            orientationScope = GameExperienceScope.GLOBAL,
        )
    }

    /**
     * Hashing keeps arbitrary ids, including ones that contain dots, out of the key structure.
     */
    private fun prefix(gameId: String): String {
        require(gameId.isNotBlank()) { "游戏 ID 不能为空" }
        // Each SHA-256 byte is formatted as two hex digits, giving 64 characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(gameId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Only the first 32 hex characters, 128 bits, are kept, giving keys such as "game.<32
        // hex>.filter".
        return "game.${digest.take(32)}"
    }

    /**
     * Throws on a missing string or an unknown constant name; override() catches both through
     * runCatching.
     */
    private inline fun <reified T : Enum<T>> enumValue(
        prefs: SharedPreferences,
        key: String,
    ): T = enumValueOf<T>(requireNotNull(prefs.getString(key, null)))

    /**
     * The contains check is needed because a missing key would otherwise return the NaN default.
     * That NaN is rejected below too, as is infinity, each with IllegalStateException.
     */
    private fun requiredFloat(
        prefs: SharedPreferences,
        key: String,
    ): Float {
        check(prefs.contains(key)) { "缺少 $key" }
        val value = prefs.getFloat(key, Float.NaN)
        check(!value.isNaN() && !value.isInfinite()) { "$key 无效" }
        return value
    }

    /**
     * The eight keys must match the names written by putProfile exactly, and every one of them is
     * required.
     */
    private fun requiredProfile(
        prefs: SharedPreferences,
        prefix: String,
    ): TouchLayoutProfile =
        TouchLayoutProfile(
            dpadX = requiredFloat(prefs, "$prefix.dpadX"),
            dpadY = requiredFloat(prefs, "$prefix.dpadY"),
            actionX = requiredFloat(prefs, "$prefix.actionX"),
            actionY = requiredFloat(prefs, "$prefix.actionY"),
            shoulderInset = requiredFloat(prefs, "$prefix.shoulderInset"),
            shoulderY = requiredFloat(prefs, "$prefix.shoulderY"),
            menuInset = requiredFloat(prefs, "$prefix.menuInset"),
            menuY = requiredFloat(prefs, "$prefix.menuY"),
        )

    /**
     * Scale is clamped to [0.75, 1.3] and opacity to [0.35, 1], so a stored scale of 2.0 reads
     * back as 1.3. Profile coordinates are not clamped.
     */
    private fun requiredTouchControls(
        prefs: SharedPreferences,
        prefix: String,
    ): TouchControlsPreferences =
        TouchControlsPreferences(
            scale = requiredFloat(prefs, "$prefix.touch.scale")
                .coerceIn(0.75f, 1.3f),
            opacity = requiredFloat(prefs, "$prefix.touch.opacity")
                .coerceIn(0.35f, 1f),
            landscape = requiredProfile(prefs, "$prefix.touch.landscape"),
            portrait = requiredProfile(prefs, "$prefix.touch.portrait"),
        )

    /**
     * The key layout here must mirror requiredTouchControls, or a later read would fail and drop
     * the whole override.
     */
    private fun android.content.SharedPreferences.Editor.putTouchControls(
        prefix: String,
        value: TouchControlsPreferences,
    ): android.content.SharedPreferences.Editor = apply {
        putFloat("$prefix.touch.scale", value.scale)
        putFloat("$prefix.touch.opacity", value.opacity)
        putProfile("$prefix.touch.landscape", value.landscape)
        putProfile("$prefix.touch.portrait", value.portrait)
    }

    /**
     * Writes the eight profile floats under the given prefix, for example
     * "<prefix>.touch.landscape.dpadX".
     */
    private fun android.content.SharedPreferences.Editor.putProfile(
        prefix: String,
        value: TouchLayoutProfile,
    ): android.content.SharedPreferences.Editor = apply {
        putFloat("$prefix.dpadX", value.dpadX)
        putFloat("$prefix.dpadY", value.dpadY)
        putFloat("$prefix.actionX", value.actionX)
        putFloat("$prefix.actionY", value.actionY)
        putFloat("$prefix.shoulderInset", value.shoulderInset)
        putFloat("$prefix.shoulderY", value.shoulderY)
        putFloat("$prefix.menuInset", value.menuInset)
        putFloat("$prefix.menuY", value.menuY)
    }

    /**
     * NO_SKIN is the stored form of "no skin"; a real skin id equal to it would read back as null.
     */
    private companion object {
        const val PREFERENCES_NAME = "game-experience"
        const val NO_SKIN = "__none__"
    }
}
