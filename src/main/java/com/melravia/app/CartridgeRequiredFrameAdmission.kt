package com.melravia.app

/**
 * Admits every begun frame; when no frame was begun, a pending required frame
 * is admitted at most once until [resetForSurface] is called.
 */
class CartridgeRequiredFrameAdmission {
    private var requiredFrameSubmitted = false

    fun admit(beganFrame: Boolean, requiredFramePending: Boolean): Boolean {
        if (beganFrame) return true
        // Without a begun frame, only one required frame passes per surface. Later pending ones
        // are refused until resetForSurface.
        if (!requiredFramePending || requiredFrameSubmitted) return false
        requiredFrameSubmitted = true
        return true
    }

    fun resetForSurface() {
        requiredFrameSubmitted = false
    }
}
