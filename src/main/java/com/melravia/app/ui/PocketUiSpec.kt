/*
 * Shared dp sizes for hit targets, gaps, corner radius and focus.
 */
package com.melravia.app.ui

object PocketUiSpec {
    const val MIN_HIT_DP = 48
    const val CONTENT_GAP_DP = 16
    const val SECTION_GAP_DP = 24
    const val CONTROL_RADIUS_DP = 16
    const val FOCUS_DP = 3
}
