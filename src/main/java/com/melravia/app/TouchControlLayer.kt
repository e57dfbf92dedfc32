/*
 * Identifies the active touch layer: generic layout, skin, or hidden.
 */
package com.melravia.app

enum class TouchControlLayer {
    GENERIC,
    DELTA_SKIN,
    HIDDEN,
}
