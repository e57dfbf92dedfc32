/*
 * Tracks which window shape must be reached before insertion is prepared and before gameplay is
 * revealed. With an insertion, the window starts in landscape and gameplay waits for
 * `finishInsertion`. Without one, insertion counts as complete from the start.
 */
package com.melravia.app

class CartridgeLaunchOrientation(
    val gameplayOrientation: WindowOrientation,
    private val hasInsertion: Boolean
) {
    private var insertionComplete: Boolean = !hasInsertion

    val initialOrientation = if (hasInsertion) WindowOrientation.LANDSCAPE else gameplayOrientation

    fun canPrepareInsertion(width: Int, height: Int): Boolean =
        matches(initialOrientation, width, height)

    fun finishInsertion(): WindowOrientation {
        insertionComplete = true
        return gameplayOrientation
    }

    fun canRevealGameplay(width: Int, height: Int): Boolean =
        insertionComplete && matches(gameplayOrientation, width, height)

    private fun matches(orientation: WindowOrientation, width: Int, height: Int): Boolean =
        when {
            // Sizes that are zero or negative never match, and neither do square sizes.
            width <= 0 || height <= 0 -> false
            else -> when (orientation) {
                WindowOrientation.LANDSCAPE -> width > height
                WindowOrientation.PORTRAIT -> height > width
            }
        }
}
