/*
 * Immutable snapshot of a core's summary text, busy, install and rollback flags, and version
 * strings.
 */
package com.melravia.app.ui

internal data class SettingsCoreStatus(
    val summary: String,
    val busy: Boolean,
    val installing: Boolean,
    val installed: Boolean,
    val rollback: Boolean,
    val builtinReady: Boolean = false,
    val builtinVersion: String = "",
    val optionalVersion: String = "",
)
