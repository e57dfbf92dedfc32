/*
 * Holds one preview's state as an immutable value: its baseline, the candidate on show and its
 * phase.
 */
package com.melravia.app

internal data class ExperiencePreviewSnapshot(
    val baseline: AppPreferences,
    val candidate: AppPreferences,
    val phase: ExperiencePreviewPhase,
) {
    /**
     * Compares with AppPreferences equals, so it is false before any preview and again after
     * cancel.
     */
    val hasChanges: Boolean
        get() = candidate != baseline
}
