/*
 * Tracks a preview transaction, which starts ACTIVE and ends APPLIED or CANCELLED.
 */
package com.melravia.app

internal enum class ExperiencePreviewPhase {
    ACTIVE,
    APPLIED,
    CANCELLED,
}
