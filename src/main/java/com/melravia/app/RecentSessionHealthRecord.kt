/*
 * Pairs a snapshot with the assessment computed for it, as readRecord returns.
 */
package com.melravia.app

data class RecentSessionHealthRecord(
    val snapshot: RecentSessionHealthSnapshot,
    val assessment: RecentSessionHealthAssessment,
)
