/*
 * Stores app preferences and onboarding progress in one private SharedPreferences file named
 * "settings". load reads every key with a fallback and clears stale onboarding markers. While the
 * stored theme catalog version is below THEME_CATALOG_VERSION, it replaces theme, filter, display
 * mode, controller skin and preset with fixed values. It then calls save, which writes everything
 * back and stamps the current version, so that replacement happens only until the first save. The
 * onboarding methods keep the step in 0..2 and the STARTED and COMPLETED flags consistent. Writes
 * use asynchronous apply, except commitBackgroundImageSelection, which commits synchronously and
 * reports the result.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences

class AppSettingsStore(context: Context) {
    /**
     * Every method reads and writes this one instance, so the literal keys and the companion keys
     * all share one namespace.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The decision itself lives in AppSettingsOnboardingPolicy. hasStoredSettings is true when any
     * key at all exists, even one unrelated to onboarding.
     */
    fun shouldShowOnboarding(): Boolean =
        AppSettingsOnboardingPolicy.shouldShow(
            completed = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false),
            started = prefs.getBoolean(KEY_ONBOARDING_STARTED, false),
            hasStoredSettings = prefs.all.isNotEmpty()
        )

    /**
     * An absent step reads as 0, and out-of-range values are clamped, so a stored 5 reads as 2 and
     * -1 reads as 0.
     */
    fun onboardingStep(): Int = prefs.getInt(KEY_ONBOARDING_STEP, 0).coerceIn(0, 2)

    /**
     * Writes back the current clamped step, so a missing step becomes an explicit 0 and an
     * out-of-range one is normalised.
     */
    fun startOnboarding() {
        prefs.edit()
            .putBoolean(KEY_ONBOARDING_STARTED, true)
            .putInt(KEY_ONBOARDING_STEP, onboardingStep())
            .apply()
    }

    /**
     * The step is clamped the same way as on read, so setOnboardingStep(7) stores 2. Setting any
     * step also marks onboarding as started.
     */
    fun setOnboardingStep(step: Int) {
        prefs.edit()
            .putBoolean(KEY_ONBOARDING_STARTED, true)
            .putInt(KEY_ONBOARDING_STEP, step.coerceIn(0, 2))
            .apply()
    }

    /**
     * Removing the step means a later onboardingStep call reads 0.
     */
    fun completeOnboarding() {
        prefs.edit()
            .putBoolean(KEY_ONBOARDING_COMPLETED, true)
            .putBoolean(KEY_ONBOARDING_STARTED, false)
            .remove(KEY_ONBOARDING_STEP)
            .apply()
    }

    /**
     * An absent version counts as 0, so this stays true until save stamps version 1.
     */
    fun requiresThemeCatalogMigration(): Boolean =
        prefs.getInt(KEY_THEME_CATALOG_VERSION, 0) < THEME_CATALOG_VERSION

    fun uiLanguage(): UiLanguage =
        UiLanguage.fromStored(prefs.getString("language", null))

    fun load(): AppPreferences {
        // Clear the in-progress marker once onboarding is complete so the
        // invariant COMPLETED=true implies STARTED=false holds.
        if (prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false) &&
            (prefs.getBoolean(KEY_ONBOARDING_STARTED, false) || prefs.contains(KEY_ONBOARDING_STEP))
        ) {
            // apply updates the in-memory map at once, so the reads below already see the cleared
            // flags.
            prefs.edit()
                .putBoolean(KEY_ONBOARDING_STARTED, false)
                .remove(KEY_ONBOARDING_STEP)
                .apply()
        }
        // Computed once so that every migrated field below agrees on whether migration applies.
        val migrationPending = prefs.getInt(KEY_THEME_CATALOG_VERSION, 0) < THEME_CATALOG_VERSION
        // valueOf throws on an unknown name, and getString throws if the key holds a non-String
        // value. runCatching turns both cases into MINIMAL.
        val loadedTheme = runCatching { AppTheme.valueOf(prefs.getString("theme", AppTheme.MINIMAL.name)!!) }
            .getOrDefault(AppTheme.MINIMAL)
        val loadedUiTheme = runCatching { UiTheme.valueOf(prefs.getString("uiTheme", UiTheme.LIGHT.name)!!) }
            .getOrDefault(UiTheme.LIGHT)
        val language = uiLanguage()
        // Kept raw so it can be compared with the decoded name later. An absent key gives null,
        // which never equals a name, so the first load always triggers save.
        val storedFilterName = prefs.getString("filter", null)
        val loadedFilter = VideoFilter.fromStoredName(storedFilterName)
        val loadedDisplayMode = runCatching {
            DisplayMode.valueOf(prefs.getString("displayMode", DisplayMode.EXPANDED.name)!!)
        }.getOrDefault(DisplayMode.EXPANDED)
        val hideTouchWithController = prefs.getBoolean("hideTouchWithController", true)
        // An absent key gives ATOMIC_ADVANCE. A stored but unrecognised name gives CUSTOM instead,
        // and migration forces ATOMIC_ADVANCE regardless.
        val loadedPreset = when {
            migrationPending -> ExperiencePreset.ATOMIC_ADVANCE
            prefs.contains("experiencePreset") -> runCatching {
                ExperiencePreset.valueOf(
                    prefs.getString("experiencePreset", ExperiencePreset.ATOMIC_ADVANCE.name)!!
                )
            }.getOrDefault(ExperiencePreset.CUSTOM)
            else -> ExperiencePreset.ATOMIC_ADVANCE
        }
        // getString throws if the key holds a non-String value, and that becomes null.
        // explicitSwitch is null when the key is absent, which lets the decoder tell a missing
        // value from false.
        val loadedFeedback = StoredTouchFeedback.decode(
            strengthName = runCatching { prefs.getString("hapticStrength", null) }.getOrNull(),
            explicitSwitch = prefs.takeIf { it.contains(KEY_VIBRATION_ENABLED) }
                ?.getBoolean(KEY_VIBRATION_ENABLED, true)
        )
        // The loaded values are still read above but are discarded while migration is pending.
        val theme = if (migrationPending) AppTheme.MINIMAL else loadedTheme
        val filter = if (migrationPending) VideoFilter.CLEAR_PIXELS else loadedFilter
        val displayMode = if (migrationPending) DisplayMode.EXPANDED else loadedDisplayMode
        val controllerSkin = if (migrationPending) {
            "com.melravia.gba.fullscreen.pearl.blue"
        } else {
            ControllerSkinPreferenceCodec.decode(prefs.getString("controllerSkinId", null))
        }
        // When portraitControllerSkinId is absent, the landscape controllerSkinId is used as the
        // fallback. The result then passes through FullscreenTheme.requiredId with portrait =
        // true.
        val portraitControllerSkin = FullscreenTheme.requiredId(
            id = prefs.getString(
                "portraitControllerSkinId",
                prefs.getString("controllerSkinId", null)
            ),
            portrait = true
        )
        // A missing, unknown or wrongly typed value falls back to LANDSCAPE.
        val orientationPreference = runCatching {
            GameplayOrientationPreference.valueOf(
                prefs.getString(
                    "orientationPreference",
                    GameplayOrientationPreference.LANDSCAPE.name
                )!!
            )
        }.getOrDefault(GameplayOrientationPreference.LANDSCAPE)
        // Volumes are clamped to 0..100, so a stored 150 becomes 100. Touch scale is clamped to
        // 0.75..1.3 and opacity to 0.35..1.
        val loaded = AppPreferences(
            experiencePreset = loadedPreset,
            uiTheme = loadedUiTheme,
            language = language,
            theme = theme,
            filter = filter,
            displayMode = displayMode,
            hideTouchWithController = hideTouchWithController,
            controllerSkinId = controllerSkin,
            portraitControllerSkinId = portraitControllerSkin,
            orientationPreference = orientationPreference,
            hapticStrength = loadedFeedback.onStrength,
            vibrationEnabled = loadedFeedback.enabled,
            gameVolume = prefs.getInt("gameVolume", 100).coerceIn(0, 100),
            uiVolume = prefs.getInt("uiVolume", 100).coerceIn(0, 100),
            cartridgeRenderQuality = CartridgeRenderQuality.decode(
                prefs.getString("cartridgeRenderQuality", null)
            ),
            touchControls = TouchControlsPreferences(
                scale = prefs.getFloat("touch.scale", 1f).coerceIn(0.75f, 1.3f),
                opacity = prefs.getFloat("touch.opacity", 0.88f).coerceIn(0.35f, 1f),
                landscape = loadProfile("touch.landscape", TouchLayoutProfile.landscapeDefault()),
                portrait = loadProfile("touch.portrait", TouchLayoutProfile.portraitDefault())
            ),
            cartridgePageBackgroundMode = CartridgePageBackgroundMode.decode(
                prefs.getString(KEY_CARTRIDGE_BACKGROUND_MODE, null)
            ),
            customBackgroundImageId = CartridgeBackgroundPreferenceCodec.decodeImageId(
                prefs.getString(KEY_CUSTOM_BACKGROUND_IMAGE_ID, null)
            )
        )
        // Persist migrated defaults, and rewrite a stored filter name that
        // differs from the canonical one.
        if (migrationPending || storedFilterName != loaded.filter.name) save(loaded)
        return loaded
    }

    /**
     * Writes every field in one editor and stamps THEME_CATALOG_VERSION, which is what ends the
     * migration in load. Volumes are clamped again here, independently of load.
     */
    fun save(value: AppPreferences) {
        prefs.edit()
            .putString("experiencePreset", value.experiencePreset.name)
            .putString("uiTheme", value.uiTheme.name)
            .putString("language", value.language.name)
            .putString("theme", value.theme.name)
            .putString("filter", value.filter.name)
            .putString("displayMode", value.displayMode.name)
            .putBoolean("hideTouchWithController", value.hideTouchWithController)
            .putString(
                "controllerSkinId",
                ControllerSkinPreferenceCodec.encode(value.controllerSkinId)
            )
            .putString(
                "portraitControllerSkinId",
                FullscreenTheme.requiredId(value.portraitControllerSkinId, portrait = true)
            )
            .putString("orientationPreference", value.orientationPreference.name)
            .putString("hapticStrength", value.hapticStrength.name)
            .putBoolean(KEY_VIBRATION_ENABLED, value.vibrationEnabled)
            .putInt("gameVolume", value.gameVolume.coerceIn(0, 100))
            .putInt("uiVolume", value.uiVolume.coerceIn(0, 100))
            .putString("cartridgeRenderQuality", value.cartridgeRenderQuality.name)
            .putString(KEY_CARTRIDGE_BACKGROUND_MODE, value.cartridgePageBackgroundMode.name)
            .putString(
                KEY_CUSTOM_BACKGROUND_IMAGE_ID,
                CartridgeBackgroundPreferenceCodec.decodeImageId(value.customBackgroundImageId)
            )
            .putInt(KEY_THEME_CATALOG_VERSION, THEME_CATALOG_VERSION)
            .putFloat("touch.scale", value.touchControls.scale)
            .putFloat("touch.opacity", value.touchControls.opacity)
            .putProfile("touch.landscape", value.touchControls.landscape)
            .putProfile("touch.portrait", value.touchControls.portrait)
            .apply()
    }

    /**
     * Touches only the two background keys. commit writes synchronously and returns whether the
     * write succeeded, and any exception thrown inside, including one from the codec, yields
     * false.
     */
    fun commitBackgroundImageSelection(
        mode: CartridgePageBackgroundMode,
        imageId: String?
    ): Boolean = runCatching {
        val persistedImageId = CartridgeBackgroundPreferenceCodec.decodeImageId(imageId)
        prefs.edit()
            .putString(KEY_CARTRIDGE_BACKGROUND_MODE, mode.name)
            .putString(KEY_CUSTOM_BACKGROUND_IMAGE_ID, persistedImageId)
            .commit()
    }.getOrDefault(false)

    /**
     * Reads eight floats under keys such as "touch.landscape.dpadX". Each missing key falls back
     * to the matching field of defaults.
     */
    private fun loadProfile(
        prefix: String,
        defaults: TouchLayoutProfile
    ): TouchLayoutProfile = TouchLayoutProfile(
        dpadX = prefs.getFloat("$prefix.dpadX", defaults.dpadX),
        dpadY = prefs.getFloat("$prefix.dpadY", defaults.dpadY),
        actionX = prefs.getFloat("$prefix.actionX", defaults.actionX),
        actionY = prefs.getFloat("$prefix.actionY", defaults.actionY),
        shoulderInset = prefs.getFloat("$prefix.shoulderInset", defaults.shoulderInset),
        shoulderY = prefs.getFloat("$prefix.shoulderY", defaults.shoulderY),
        menuInset = prefs.getFloat("$prefix.menuInset", defaults.menuInset),
        menuY = prefs.getFloat("$prefix.menuY", defaults.menuY)
    )

    /**
     * The key names must stay identical to those in loadProfile, or saved layouts would read back
     * as defaults. Returning the editor lets save keep chaining.
     */
    private fun SharedPreferences.Editor.putProfile(
        prefix: String,
        value: TouchLayoutProfile
    ) = apply {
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
     * Renaming any key leaves the old values orphaned in the file.
     */
    private companion object {
        const val KEY_CARTRIDGE_BACKGROUND_MODE = "cartridgePageBackgroundMode"
        const val KEY_CUSTOM_BACKGROUND_IMAGE_ID = "customBackgroundImageId"
        const val KEY_ONBOARDING_COMPLETED = "onboardingCompleted"
        const val KEY_ONBOARDING_STARTED = "onboardingStarted"
        const val KEY_ONBOARDING_STEP = "onboardingStep"
        const val KEY_VIBRATION_ENABLED = "vibrationEnabled"
        const val KEY_THEME_CATALOG_VERSION = "themeCatalogVersion"
        /**
         * Raising this makes every existing install apply the migration defaults again on its next
         * load.
         */
        const val THEME_CATALOG_VERSION = 1
    }
}
