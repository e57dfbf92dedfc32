package com.melravia.app

internal enum class LayoutEditorBlockReason {
    FIXED_SKIN,
    TOUCH_CONTROLS_HIDDEN
}
