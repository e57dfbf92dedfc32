/*
 * Shows settings onboarding only if it is unfinished and either already started or no settings are
 * stored yet.
 */
package com.melravia.app

internal object AppSettingsOnboardingPolicy {
    fun shouldShow(completed: Boolean, started: Boolean, hasStoredSettings: Boolean): Boolean =
        !completed && (started || !hasStoredSettings)
}
