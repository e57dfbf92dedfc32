/*
 * Display labels and default control for an action; compactLabel falls back to label.
 */
package com.melravia.app

data class ControllerActionDescriptor(
    val action: ControllerAction,
    val label: String,
    val compactLabel: String = label,
    val defaultControl: ControllerControl,
)
