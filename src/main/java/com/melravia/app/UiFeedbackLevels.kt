/*
 * Resolved output for one event: sound from 0 to 1 and a haptic level.
 */
package com.melravia.app

data class UiFeedbackLevels(
    val sound: Float,
    val haptic: Int
)
