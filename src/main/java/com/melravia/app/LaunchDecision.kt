/*
 * Outcome of checking a LaunchRequest: proceed with it, block it with a failure, or fall back to a
 * cold start with the failure kept.
 */
package com.melravia.app

sealed interface LaunchDecision {
    data class Allowed(val request: LaunchRequest) : LaunchDecision
    data class Blocked(val request: LaunchRequest, val reason: AppFailure) : LaunchDecision
    data class ColdStartFallback(val request: LaunchRequest, val reason: AppFailure) : LaunchDecision
}
