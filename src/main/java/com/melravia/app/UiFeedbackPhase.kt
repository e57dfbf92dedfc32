/*
 * Stages of an action; an event fires only at its own phase.
 */
package com.melravia.app

enum class UiFeedbackPhase { ACCEPTED, VISIBLE, SETTLED }
