/*
 * Possible recovery outcomes: proceed, recommend a cold start with interruption details, or block
 * after interruptions.
 */
package com.melravia.app

sealed interface CoreRuntimeRecoveryDecision {
    data object Proceed : CoreRuntimeRecoveryDecision

    data class RecommendColdStart(
        val interruptionCount: Int,
        val hadStableFrame: Boolean,
    ) : CoreRuntimeRecoveryDecision

    data class Blocked(val interruptionCount: Int) : CoreRuntimeRecoveryDecision
}
