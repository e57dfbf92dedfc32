/*
 * Lists four import sample steps: entry, progress, stop confirmation and issues.
 */
package com.melravia.app.ui

internal enum class ImportSampleStep { ENTRY, PROGRESS, STOP_CONFIRM, ISSUES }
