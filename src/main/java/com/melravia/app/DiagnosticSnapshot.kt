/*
 * Holds one immutable diagnostic report of app build, device, network, library counts, settings
 * and per-core details, with optional recent-session health and its assessment. The init block
 * checks ranges and consistency at construction, so a bad value throws IllegalArgumentException
 * before any instance exists.
 */
package com.melravia.app

data class DiagnosticSnapshot(
    val schemaVersion: Int = 1,
    val appVersion: String,
    val appVersionCode: Int,
    val generatedAt: Long,
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val sdkInt: Int,
    val supportedAbis: List<String>,
    val networkKind: String,
    val gameCount: Int,
    val availableManagedGameCount: Int,
    val missingManagedGameCount: Int,
    val externalGameCount: Int,
    val installedSkinCount: Int,
    val defaultGbaCoreId: String,
    val experiencePreset: String,
    val displayPreset: String,
    val displayMode: String,
    val orientationPreference: String,
    val hapticStrength: String,
    val hideTouchWithController: Boolean,
    val cores: List<DiagnosticCoreSnapshot>,
    val recentSessionHealth: RecentSessionHealthSnapshot? = null,
    val recentSessionAssessment: RecentSessionHealthAssessment? = null,
) {
    init {
        // Only schema version 1 is accepted; any other value fails construction.
        require(schemaVersion == 1)
        require(appVersion.isNotBlank() && appVersionCode > 0 && generatedAt >= 0L)
        require(sdkInt > 0)
        require(gameCount >= 0 && availableManagedGameCount >= 0 && missingManagedGameCount >= 0)
        require(externalGameCount >= 0 && installedSkinCount >= 0)
        require(defaultGbaCoreId.isNotBlank())
        // Each coreId may appear once, e.g. two cores sharing an id give 1 distinct of 2 and fail.
        require(cores.map { it.coreId }.distinct().size == cores.size)
        // An assessment is allowed only when health is also present; health alone is fine.
        require(recentSessionAssessment == null || recentSessionHealth != null)
    }
}
