package com.melravia.app

/**
 * Tracks which frame must be presented before returning from a game view
 * completes. Each request carries a new generation, so a stale or abandoned
 * request never changes the pending one.
 */
internal class GameReturnPresentation {
    /**
     * Each begin increments this and replaces pending, so older requests stop matching.
     */
    private var generation = 0L
    private var pending: GameReturnFrameRequest? = null

    fun begin(
        carouselVisible: Boolean,
        overlayVisible: Boolean,
        detailPreviewVisible: Boolean,
    ): GameReturnFrameRequest {
        generation += 1L
        return GameReturnFrameRequest(
            generation = generation,
            frame = requiredFrame(
                carouselVisible = carouselVisible,
                overlayVisible = overlayVisible,
                detailPreviewVisible = detailPreviewVisible,
            ),
        ).also { pending = it }
    }

    /**
     * Clears only the current request, and only for its expected frame. A different frame leaves
     * it pending.
     */
    fun onFrame(
        request: GameReturnFrameRequest,
        frame: GameReturnFrame,
    ): Boolean =
        if (pending == request && request.frame == frame) {
            pending = null
            true
        } else {
            false
        }

    fun isPending(request: GameReturnFrameRequest): Boolean =
        pending == request

    /**
     * Only cartridge requests can time out. A LIBRARY_UI request stays pending until its frame
     * arrives or cancel is called.
     */
    fun onTimeout(request: GameReturnFrameRequest): Boolean =
        if (pending == request && request.frame == GameReturnFrame.CARTRIDGE) {
            pending = null
            true
        } else {
            false
        }

    /**
     * The generation is not reset, so requests made later still differ from earlier ones.
     */
    fun cancel() {
        pending = null
    }

    companion object {
        // Fallback for a cartridge return frame that never arrives.
        const val CARTRIDGE_RETURN_TIMEOUT_MS = 8_000L

        fun requiredFrame(
            carouselVisible: Boolean,
            overlayVisible: Boolean,
            detailPreviewVisible: Boolean,
        ): GameReturnFrame =
            if (detailPreviewVisible || (carouselVisible && overlayVisible.not())) {
                GameReturnFrame.CARTRIDGE
            } else {
                GameReturnFrame.LIBRARY_UI
            }
    }
}
