/*
 * Shows the surface only when there are games and no failure, and then only during a transition or
 * while the carousel is visible and not covered by a non-detail overlay.
 */
package com.melravia.app

object LibrarySurfaceVisibilityPolicy {
    fun shouldShow(
        carouselVisible: Boolean,
        overlayVisible: Boolean,
        detailVisible: Boolean,
        transitionActive: Boolean,
        failed: Boolean,
        hasGames: Boolean
    ): Boolean = hasGames && !failed && (transitionActive || carouselVisible && (!overlayVisible || detailVisible))
}
