/*
 * Bundles the orientation, size-class and form-factor choices for one window layout, including
 * whether resizes are handled without recreating the activity.
 */
package com.melravia.app

data class WindowLayoutDecision(
    val requestedOrientation: SensorOrientationPolicy,
    val activeOrientation: WindowOrientation,
    val touchProfileOrientation: WindowOrientation,
    val skinOrientation: WindowOrientation,
    val formFactor: WindowFormFactor,
    val widthClass: WindowWidthClass,
    val heightClass: WindowHeightClass,
    val handlesResizeWithoutActivityRecreation: Boolean,
)
