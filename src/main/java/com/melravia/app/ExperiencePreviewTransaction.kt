/*
 * Runs one preview session over a fixed baseline. begin creates it ACTIVE with the candidate equal
 * to the baseline, the preview methods replace the candidate, and apply or cancel ends it once.
 * Each of these calls checks the phase, so any call after the session has ended throws
 * IllegalStateException.
 */
package com.melravia.app

/**
 * One live preview with an explicit outcome. The baseline is never changed by previews.
 */
internal class ExperiencePreviewTransaction private constructor(baseline: AppPreferences) {
    var snapshot: ExperiencePreviewSnapshot =
        ExperiencePreviewSnapshot(
            baseline = baseline,
            candidate = baseline,
            phase = ExperiencePreviewPhase.ACTIVE,
        )
        private set

    fun preview(candidate: AppPreferences): ExperiencePreviewSnapshot {
        check(snapshot.phase == ExperiencePreviewPhase.ACTIVE) { "体验预览事务已经结束" }
        snapshot = snapshot.copy(candidate = candidate)
        return snapshot
    }

    fun previewPreset(preset: ExperiencePreset): ExperiencePreviewSnapshot {
        // CUSTOM throws IllegalArgumentException here, before preview checks the phase.
        require(preset != ExperiencePreset.CUSTOM) { "自定义不是可直接预览的体验预设" }
        // Builds from the baseline rather than the current candidate, so switching presets does
        // not stack. previewDisplayPreset instead builds on the current candidate.
        return preview(snapshot.baseline.applyPreset(preset))
    }

    fun previewDisplayPreset(preset: DisplayPreset): ExperiencePreviewSnapshot =
        preview(preset.applyTo(snapshot.candidate))

    fun apply(): ExperiencePreviewResult.Apply {
        check(snapshot.phase == ExperiencePreviewPhase.ACTIVE) { "体验预览事务已经结束" }
        snapshot = snapshot.copy(phase = ExperiencePreviewPhase.APPLIED)
        return ExperiencePreviewResult.Apply(snapshot.candidate)
    }

    fun cancel(): ExperiencePreviewResult.Rollback {
        check(snapshot.phase == ExperiencePreviewPhase.ACTIVE) { "体验预览事务已经结束" }
        // Keeps the pre-cancel snapshot. The copy resets the candidate to the baseline, so
        // hasChanges becomes false.
        val preserved = snapshot
        snapshot = preserved.copy(
            candidate = preserved.baseline,
            phase = ExperiencePreviewPhase.CANCELLED,
        )
        return ExperiencePreviewResult.Rollback(snapshot.baseline)
    }

    companion object {
        fun begin(baseline: AppPreferences): ExperiencePreviewTransaction =
            ExperiencePreviewTransaction(baseline)
    }
}
