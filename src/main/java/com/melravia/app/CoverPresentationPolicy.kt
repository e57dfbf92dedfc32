/*
 * Maps image availability, decode stage and flow state to one CoverPresentation, then turns that
 * state into an animation frame index and a localized label. resolve checks in priority order: a
 * loaded image wins, then an active or waiting decode, then a failed decode, and finally the flow
 * state alone. frame and label take an already resolved state, so callers resolve first.
 */
package com.melravia.app

import kotlin.ranges.coerceAtLeast

internal object CoverPresentationPolicy {
    fun resolve(
        hasImage: Boolean,
        flow: CoverFlowState?,
        decode: CoverDecodeStage = CoverDecodeStage.NONE,
    ): CoverPresentation {
        if (hasImage) return CoverPresentation.READY
        if (decode == CoverDecodeStage.ACTIVE) return CoverPresentation.ACTIVE
        if (decode == CoverDecodeStage.WAITING) return CoverPresentation.WAITING
        // Under MATCHING, QUEUED or CHOICE a failed decode falls through to the when, giving
        // ACTIVE or WAITING instead of FAILED.
        if (
            decode == CoverDecodeStage.FAILED &&
            flow != CoverFlowState.MATCHING &&
            flow != CoverFlowState.QUEUED &&
            flow != CoverFlowState.CHOICE
        ) return CoverPresentation.FAILED

        return when (flow) {
            null -> CoverPresentation.DEFAULT
            CoverFlowState.QUEUED,
            CoverFlowState.CHOICE -> CoverPresentation.WAITING
            CoverFlowState.MATCHING -> CoverPresentation.ACTIVE
            CoverFlowState.OFFLINE -> CoverPresentation.OFFLINE
            CoverFlowState.CONSENT -> CoverPresentation.CONSENT
            CoverFlowState.FAILED,
            CoverFlowState.RETRY -> CoverPresentation.FAILED
            CoverFlowState.UNAVAILABLE,
            CoverFlowState.COMPLETE -> CoverPresentation.UNAVAILABLE
        }
    }

    fun frame(
        state: CoverPresentation,
        timeMillis: Long,
        animate: Boolean = true,
    ): Int {
        if (state != CoverPresentation.ACTIVE || !animate) return 0
        // Advances one frame per 100 ms across 12 frames: 1,150 ms gives 11 and 1,250 ms wraps to
        // 0, while negative times clamp to frame 0.
        return (timeMillis.coerceAtLeast(0) / 100L % 12L).toInt()
    }

    /**
     * Uses UiLanguage.CHINESE when no language is passed.
     */
    fun label(state: CoverPresentation): String = label(state, UiLanguage.CHINESE)

    fun label(
        state: CoverPresentation,
        language: UiLanguage,
    ): String =
        when (state) {
            CoverPresentation.WAITING -> UiResourceText.get(R.string.ui_preparing, language)
            CoverPresentation.ACTIVE -> UiResourceText.get(R.string.ui_loading_bb8782, language)
            CoverPresentation.UNAVAILABLE -> UiResourceText.get(R.string.ui_no_cover, language)
            CoverPresentation.OFFLINE -> UiResourceText.get(R.string.ui_waiting_for_network, language)
            CoverPresentation.CONSENT -> UiResourceText.get(R.string.ui_waiting_for_approval, language)
            CoverPresentation.FAILED -> UiResourceText.get(R.string.ui_cover_needs_retry, language)
            CoverPresentation.READY -> ""
            CoverPresentation.DEFAULT -> UiResourceText.get(R.string.ui_default_cover, language)
        }
}
