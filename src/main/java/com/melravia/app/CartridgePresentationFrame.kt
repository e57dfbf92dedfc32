/*
 * One carousel frame. The init checks reject a repeated slot or a repeated game id, so a frame
 * never shows a game twice.
 */
package com.melravia.app

data class CartridgePresentationFrame(
    val selectedGameId: String?,
    val slots: List<CartridgePresentedSlot>
) {
    init {
        require(slots.map { it.slot }.distinct().size == slots.size) {
            "A presentation frame may contain each slot at most once"
        }
        require(slots.map { it.renderSpec.gameId }.distinct().size == slots.size) {
            "A presentation frame may not render the same game more than once"
        }
    }
}
