/*
 * Pairs an accepted feedback event with the operation that triggered it.
 */
package com.melravia.app

data class UiFeedbackDecision(
    val event: UiFeedbackEvent,
    val operation: UiFeedbackOperation
)
