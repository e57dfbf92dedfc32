/*
 * Lists the feedback events, each with the phase at which the policy fires it and a base haptic
 * intensity.
 */
package com.melravia.app

enum class UiFeedbackEvent(
    val phase: UiFeedbackPhase,
    val haptic: Int
) {
    NAVIGATE(UiFeedbackPhase.ACCEPTED, 0),
    CONFIRM(UiFeedbackPhase.ACCEPTED, 1),
    BACK(UiFeedbackPhase.ACCEPTED, 1),
    SELECT(UiFeedbackPhase.SETTLED, 1),
    DETAIL_OPEN(UiFeedbackPhase.VISIBLE, 2),
    DETAIL_CLOSE(UiFeedbackPhase.ACCEPTED, 1),
    SEAT(UiFeedbackPhase.SETTLED, 3)
}
