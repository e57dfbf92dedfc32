/*
 * Holds the inputs for one cartridge library frame and turns them into a single presentation frame
 * on demand.
 */
package com.melravia.app

data class CartridgeLibrarySubmission(
    val games: List<CartridgeRenderSpec>,
    val selectedIndex: Int,
    val progress: Float,
    val motion: Float,
    val idleFloat: Float,
    val overlayVisible: Boolean,
    val horizontalOffset: Float,
    val yaw: Float,
    val pitch: Float,
) {
    /**
     * Builds the base frame from the games, selection and motion values, adds yaw and pitch to
     * each slot's model rotation, then shifts the tilted frame by horizontalOffset.
     */
    fun presentation(): CartridgePresentationFrame = CartridgeMotionMath.applyTilt(
        frame = CartridgePresentationCalculator.frame(
            games = games,
            selectedIndex = selectedIndex,
            progress = progress,
            motion = motion,
            idleFloat = idleFloat,
            overlayVisible = overlayVisible,
        ),
        yaw = yaw,
        pitch = pitch,
    ).let { frame -> LibraryLinkedDetailLayout.translate(frame, horizontalOffset) }
}
