package com.melravia.app

/** Terminal state for a preview. Both explicit outcomes are representable by the type system. */
internal sealed interface ExperiencePreviewResult {
    val preferences: AppPreferences

    /**
     * Apply carries the candidate and Rollback carries the baseline, so callers never need to pick
     * between them.
     */
    data class Apply(
        override val preferences: AppPreferences,
    ) : ExperiencePreviewResult

    data class Rollback(
        override val preferences: AppPreferences,
    ) : ExperiencePreviewResult
}
