/*
 * Pairs a required return frame with the generation that issued it.
 */
package com.melravia.app

internal data class GameReturnFrameRequest(
    val generation: Long,
    val frame: GameReturnFrame,
)
