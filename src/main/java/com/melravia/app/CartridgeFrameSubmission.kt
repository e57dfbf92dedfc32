package com.melravia.app

/** Runs both render passes and always ends the frame, even when a pass throws. */
internal fun submitCartridgeFrame(
    admitted: Boolean,
    renderSlots: () -> Unit,
    renderComposite: () -> Unit,
    endFrame: () -> Unit,
): Boolean {
    // An unadmitted frame runs nothing, endFrame included.
    if (!admitted) return false
    // If renderSlots throws, renderComposite is skipped, but endFrame still runs and the exception
    // propagates.
    try {
        renderSlots()
        renderComposite()
    } finally {
        endFrame()
    }
    return true
}
