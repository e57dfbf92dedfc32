/*
 * Fixed dp sizes for a close button's target, corner radius and icon.
 */
package com.melravia.app.ui

object CloseButtonSpec {
    const val SIZE_DP = 48
    const val RADIUS_DP = 16
    const val ICON_DP = 24
}
