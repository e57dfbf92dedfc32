/*
 * Holds an optional resolved work, its reason, and a candidate count.
 */
package com.melravia.app

data class WorkRecognitionDecision(
    val work: ResolvedGameWork?,
    val reason: WorkRecognitionReason,
    val candidateCount: Int = 0,
)
