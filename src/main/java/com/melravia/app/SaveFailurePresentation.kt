/*
 * Immutable bundle of user-facing text, diagnostic string, risk and advice for one failed save
 * operation.
 */
package com.melravia.app

data class SaveFailurePresentation(
    val eventName: String,
    val diagnosticCode: String,
    val diagnosticDetail: String,
    val risk: SaveFailureRisk,
    val recoveryAdvice: List<SaveRecoveryAdvice>,
    val userGuidance: String
)
