/*
 * Enumerates two values, FIXED_SKIN and TOUCH_CONTROLS_HIDDEN, with no data or behavior attached.
 */
package com.melravia.app

enum class LayoutEditorBlockReason {
    FIXED_SKIN,
    TOUCH_CONTROLS_HIDDEN
}
