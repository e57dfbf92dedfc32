/*
 * Lays out the cartridge carousel for one moment of a swipe, choosing up to three games around the
 * selected index and giving each a screen slot and a transform. `frame` handles zero, one, two and
 * three-or-more games separately, because small lists cannot fill a three-slot window without
 * repeating a game. Every transform comes from `transform`, which turns a slot's signed distance
 * from the swipe progress into position, scale, rotation and fade values. `focusedFrame` reuses
 * the at-rest frame and overrides only the center transform and the side opacity. `wrapIndex`
 * keeps every index inside the list, negative ones included.
 */
package com.melravia.app

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

internal object CartridgePresentationCalculator {
    /**
     * Progress past this value shifts the window by one game. Distance beyond one slot fades to
     * zero over this same span.
     */
    private const val REAR_RECYCLE_THRESHOLD = 0.42f
    private const val CAROUSEL_BASE_SCALE = 0.92f
    private const val CAROUSEL_FOCUS_SCALE = 1.15f

    fun frame(
        games: List<CartridgeRenderSpec>,
        selectedIndex: Int,
        progress: Float,
        motion: Float,
        idleFloat: Float,
        overlayVisible: Boolean
    ): CartridgePresentationFrame {
        // An empty list gives a frame with no selection and no slots.
        if (games.isEmpty()) return CartridgePresentationFrame(null, emptyList())
        // Selection wraps around the list, so with 5 games an index of -1 becomes 4.
        val anchorIndex = wrapIndex(selectedIndex, games.size)
        // A lone game stays centered with zero progress, so swiping cannot move it, and it is
        // always primary.
        if (games.size == 1) {
            return CartridgePresentationFrame(
                selectedGameId = games[anchorIndex].gameId,
                slots = listOf(
                    CartridgePresentedSlot(
                        slot = CartridgePresentationSlot.CENTER,
                        renderSpec = games[anchorIndex],
                        transform = transform(0f, 0f, motion, idleFloat, true, overlayVisible)
                    )
                )
            )
        }
        if (games.size == 2) {
            // With two games the indices are 0 and 1, so the neighbour is always the other one.
            val neighborIndex = 1 - anchorIndex
            val secondarySlot = if (anchorIndex == 0) {
                CartridgePresentationSlot.RIGHT
            } else {
                CartridgePresentationSlot.LEFT
            }
            // The neighbour sits one slot toward its side: +1 (right) when the anchor is game 0,
            // and -1 (left) when it is game 1.
            val offset = if (anchorIndex == 0) 1f else -1f
            // Progress is clamped so neither card moves more than one slot, since no third game
            // can enter.
            val clampedProgress = progress.coerceIn(-1f, 1f)
            // Idle float applies only when the swipe is near rest (under 0.01), and primary passes
            // to the neighbour at half a swipe.
            val currentTransform = transform(
                slotPosition = 0f,
                progress = clampedProgress,
                motion = motion,
                idleFloat = if (abs(clampedProgress) < 0.01f) idleFloat else 0f,
                primary = abs(clampedProgress) < 0.5f,
                overlayVisible = overlayVisible
            )
            val neighborTransform = transform(
                slotPosition = offset,
                progress = clampedProgress,
                motion = motion,
                idleFloat = 0f,
                primary = abs(clampedProgress) >= 0.5f,
                overlayVisible = overlayVisible
            )
            return CartridgePresentationFrame(
                selectedGameId = games[anchorIndex].gameId,
                slots = listOf(
                    CartridgePresentedSlot(
                        CartridgePresentationSlot.CENTER,
                        games[anchorIndex],
                        currentTransform
                    ),
                    CartridgePresentedSlot(
                        secondarySlot,
                        games[neighborIndex],
                        neighborTransform
                    )
                )
            )
        }
        // The three-slot window shifts by one once the swipe passes the recycle threshold.
        val windowShift = when {
            progress > REAR_RECYCLE_THRESHOLD -> 1
            progress < -REAR_RECYCLE_THRESHOLD -> -1
            else -> 0
        }
        // Example: with 5 games, anchor 2 and progress 0.5, the shift is 1. LEFT, CENTER and RIGHT
        // then hold games 2, 3 and 4 at local positions 0, 1 and 2, so the anchor game sits at
        // distance -0.5.
        val windowIndices = IntArray(3) { index ->
            wrapIndex(anchorIndex + index - 1 + windowShift, games.size)
        }
        val localPositions = FloatArray(3) { index -> index - 1f + windowShift }
        // The primary slot is the one whose position is nearest the progress. A tie goes to the
        // lower index, so in the example above LEFT (distance 0.5) wins over CENTER.
        val primaryWindowIndex = localPositions.indices
            .minByOrNull { index -> abs(localPositions[index] - progress) } ?: 1
        // `entries` order (LEFT, CENTER, RIGHT) matches window indices 0 to 2. With three or more
        // games the wrapped indices differ, which the frame's distinct-game check needs.
        val slots = CartridgePresentationSlot.entries.mapIndexed { index, slot ->
            CartridgePresentedSlot(
                slot = slot,
                renderSpec = games[windowIndices[index]],
                transform = transform(
                    slotPosition = localPositions[index],
                    progress = progress,
                    motion = motion,
                    idleFloat = if (index == primaryWindowIndex) idleFloat else 0f,
                    primary = index == primaryWindowIndex,
                    overlayVisible = overlayVisible
                )
            )
        }
        // The selected id stays the anchor game even after the window has shifted.
        return CartridgePresentationFrame(
            selectedGameId = games[anchorIndex].gameId,
            slots = slots
        )
    }

    /**
     * Shows the at-rest frame with a caller-supplied center transform and dims the other slots. At
     * alpha 0 they are also marked not visible.
     */
    fun focusedFrame(
        games: List<CartridgeRenderSpec>,
        selectedIndex: Int,
        centerTransform: CartridgeSlotTransform,
        surroundingsAlpha: Float
    ): CartridgePresentationFrame {
        // The base frame is built at rest with the overlay off, so the side slots keep their full
        // selection curve.
        val centered = frame(
            games = games,
            selectedIndex = selectedIndex,
            progress = 0f,
            motion = 0f,
            idleFloat = 0f,
            overlayVisible = false
        )
        // Clamping keeps the alpha multiplier from amplifying or going negative.
        val alpha = surroundingsAlpha.coerceIn(0f, 1f)
        return centered.copy(
            slots = centered.slots.map { slot ->
                if (slot.slot == CartridgePresentationSlot.CENTER) {
                    slot.copy(transform = centerTransform)
                } else {
                    val transform = slot.transform
                    slot.copy(
                        transform = transform.copy(
                            alpha = transform.alpha * alpha,
                            visible = alpha > 0f
                        )
                    )
                }
            }
        )
    }

    private fun transform(
        slotPosition: Float,
        progress: Float,
        motion: Float,
        idleFloat: Float,
        primary: Boolean,
        overlayVisible: Boolean
    ): CartridgeSlotTransform {
        // Distance is measured in slots. Within one slot the near terms apply, and beyond one slot
        // the far terms apply.
        val distance = slotPosition - progress
        val absoluteDistance = abs(distance)
        // Example: a distance of 1.3 gives nearT 1, farT 0.3, closeness 0 and easedNear 0.
        val nearT = absoluteDistance.coerceIn(0f, 1f)
        val farT = (absoluteDistance - 1f).coerceAtLeast(0f)
        val closeness = 1f - nearT
        val easedNear = closeness.pow(1.55f)
        val easedOffset = nearT.pow(0.76f)
        // Both branches give 452 at a distance of exactly 1, so the arc offset stays continuous.
        // At a distance of 2 it reaches 452 + 245 = 697.
        val arcY = if (absoluteDistance <= 1f) {
            sign(distance) * easedOffset * 452f
        } else {
            sign(distance) * (452f + farT * 245f)
        }
        val clampedMotion = motion.coerceIn(-2.2f, 2.2f)
        // Inertia weight rises from 0.22 at one slot away to 1.0 at the center, so swipe motion
        // shakes the focused card most.
        val inertiaWeight = 0.22f + easedNear * 0.78f
        val inertia = clampedMotion * inertiaWeight
        val rotationDirection = (-distance).coerceIn(-1.1f, 1.1f)
        val burstDirection = distance.coerceIn(-1.2f, 1.2f)
        // Slots beyond the neighbours fade out smoothly as they approach the recycle point.
        val recycleFade = (1f - farT / REAR_RECYCLE_THRESHOLD).coerceIn(0f, 1f)
        // Smoothstep (3t² − 2t³) eases the fade at both ends. A recycleFade of 0.5 stays 0.5.
        val selectionCurve = recycleFade * recycleFade * (3f - 2f * recycleFade)
        // Scale is 2.07 at the center and 0.92 one slot away. The 0.34 floor is reached at a farT
        // of about 3.6.
        val scale =
            CAROUSEL_BASE_SCALE + CAROUSEL_FOCUS_SCALE * easedNear - 0.16f * farT
        val visualAlpha =
            CartridgeSideBrightnessPolicy.forRelativePosition(distance)

        return CartridgeSlotTransform(
            distance,
            640f + arcY,
            326f + 24f * nearT - 5f * easedNear +
                abs(inertia) * 1.8f + idleFloat,
            scale.coerceAtLeast(0.34f),
            rotationDirection * 7f + inertia * 1.15f,
            rotationDirection * 1.05f + 0.28f * inertia + 10f * easedNear,
            burstDirection * -10f + 3.5f - 8.5f * easedNear + 2.2f * inertia,
            nearT * 2.5f - 0.45f + 9.45f * easedNear - abs(inertia) * 0.5f,
            burstDirection * -1.8f - 0.08f + 18.08f * easedNear + inertia * 0.65f,
            -14f * easedNear,
            if (overlayVisible) {
                // While the overlay is visible, the selection-curve value is forced to 0 for every
                // slot.
                0f
            } else {
                selectionCurve
            },
            220f * easedNear + closeness * 32f,
            primary,
            true,
            12f * easedNear,
            easedNear,
            visualAlpha
        )
    }

    /**
     * The double modulo maps negative input into range: index -1 with size 5 gives (-1 + 5) % 5 =
     * 4. Size must be positive.
     */
    private fun wrapIndex(index: Int, size: Int): Int =
        ((index % size) + size) % size
}
