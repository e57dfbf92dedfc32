/*
 * A capability check result: allowed, or blocked with a code and message.
 */
package com.melravia.app

internal sealed interface CoreCapabilityDecision {
    data object Allowed : CoreCapabilityDecision

    data class Blocked(val code: String, val userMessage: String) : CoreCapabilityDecision
}
