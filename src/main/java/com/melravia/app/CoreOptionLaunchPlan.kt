/*
 * Carries merged option values plus counts of stored, session-applied and rejected entries.
 */
package com.melravia.app

internal data class CoreOptionLaunchPlan(
    val values: Map<String, String>,
    val storedAppliedCount: Int,
    val sessionOverrideCount: Int,
    val rejectedCount: Int,
)
