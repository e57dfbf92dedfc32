package com.melravia.app

/**
 * Decides whether the render host may be created yet.
 */
object CartridgeRenderStartupPolicy {
    /**
     * Returns false once a host exists, and otherwise only when all three readiness flags are
     * true.
     */
    fun mayCreateHost(
        renderingRequested: Boolean,
        firstUiFrameDrawn: Boolean,
        attachedToWindow: Boolean,
        hostAlreadyExists: Boolean,
    ): Boolean =
        renderingRequested && firstUiFrameDrawn && attachedToWindow && !hostAlreadyExists
}
