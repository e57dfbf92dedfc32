package com.melravia.app

/**
 * HAPPY through SURPRISE_BLINK share the same field values except FOCUS_GLANCE, so only the entry
 * itself tells them apart.
 */
enum class Face(
    val look: Int = 0, // gaze direction: -1 left, 0 center, 1 right
    val lid: Int = 0, // 0 open, 1 half, 2 closed eyelids
    val curious: Boolean = false, // set on the follow frames
) {
    REST(0, 0, false),
    IDLE_LEFT(-1, 0, false),
    IDLE_RIGHT(1, 0, false),
    HALF(0, 1, false),
    CLOSED(0, 2, false),
    FOLLOW_LEFT(-1, 0, true),
    FOLLOW_RIGHT(1, 0, true),
    HAPPY(0, 0, false),
    PLAYFUL_OPEN(0, 0, false),
    PLAYFUL_HALF(0, 0, false),
    WINK(0, 0, false),
    FOCUS(0, 0, false),
    FOCUS_GLANCE(1, 0, false),
    SURPRISE(0, 0, false),
    SURPRISE_BLINK(0, 0, false),
}
