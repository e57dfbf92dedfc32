/*
 * Checks the shelf's planners without Android. CartridgePresentationCalculator lays a wrapped
 * three-slot window around the selected game, and CartridgePresentationDiffer turns two frames
 * into slots to rebind, rerender or recompose. The preload and retention planners choose which
 * models to load or keep. The specs built here differ only in id, model path and cover revision,
 * so each assertion shows which of these a planner compares.
 */
package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CartridgeShelfRulesTest {
    private fun spec(id: String, model: String = "models/melravia-gba-cartridge.glb", revision: Long = 0L) =
        CartridgeRenderSpec(id, model, "embedded", coverRevision = revision)

    private val games = (0..6).map { spec("g$it") }

    private fun frame(list: List<CartridgeRenderSpec>, selected: Int, progress: Float = 0f, overlay: Boolean = false) =
        CartridgePresentationCalculator.frame(list, selected, progress, 0f, 0f, overlay)

    private fun CartridgePresentationFrame.ids() = slots.associate { it.slot to it.renderSpec.gameId }

    @Test
    fun calculatorFillsWrappedWindowAndShiftsPastRecycleThreshold() {
        assertNull(frame(emptyList(), 0).selectedGameId)
        // Index 3 on a one-game list still lands on g0, because the index wraps modulo the list
        // size, and one game fills only the centre.
        assertEquals(mapOf(CartridgePresentationSlot.CENTER to "g0"), frame(games.take(1), 3).ids())
        // Two games fill two slots; the neighbour sits right of index 0 and left of index 1.
        assertEquals(CartridgePresentationSlot.RIGHT, frame(games.take(2), 0).slots[1].slot)
        assertEquals(CartridgePresentationSlot.LEFT, frame(games.take(2), 1).slots[1].slot)
        // -1 wraps to the last game.
        val wrapped = frame(games, -1)
        assertEquals("g6", wrapped.selectedGameId)
        // -1 wraps to index 6, and the next neighbour of index 6 wraps again to g0.
        assertEquals(listOf("g5", "g6", "g0"), wrapped.slots.map { it.renderSpec.gameId })
        assertEquals(listOf(false, true, false), wrapped.slots.map { it.transform.primary })
        // At progress 0.4 the window stays on g6; at 0.5 it has passed the recycle point and
        // shifts one game forward.
        assertEquals(listOf("g5", "g6", "g0"), frame(games, 6, progress = 0.4f).slots.map { it.renderSpec.gameId })
        assertEquals(listOf("g6", "g0", "g1"), frame(games, 6, progress = 0.5f).slots.map { it.renderSpec.gameId })
        assertTrue(frame(games, 0, overlay = true).slots.all { it.transform.alpha == 0f })
    }

    @Test
    fun focusedFrameReplacesCenterAndHidesSurroundingsAtZeroAlpha() {
        // Moved to centerX 100, this transform can match only if focusedFrame keeps the given
        // centre transform unchanged.
        val center = frame(games, 2).slots[1].transform.copy(centerX = 100f)
        val focused = CartridgePresentationCalculator.focusedFrame(games, 2, center, 0f)
        assertEquals(center, focused.slots.single { it.slot == CartridgePresentationSlot.CENTER }.transform)
        val sides = focused.slots.filter { it.slot != CartridgePresentationSlot.CENTER }.map { it.transform }
        assertTrue(sides.all { it.alpha == 0f && !it.visible })
        val dimmed = CartridgePresentationCalculator.focusedFrame(games, 2, center, 0.5f)
        assertTrue(dimmed.slots.all { it.transform.visible })
    }

    @Test
    fun differSeparatesRebindRerenderAndRecompose() {
        val before = frame(games, 1)
        assertEquals(3, CartridgePresentationDiffer.diff(null, before).rebindSlots.size)
        assertFalse(CartridgePresentationDiffer.diff(before, before).hasWork)

        val moved = CartridgePresentationDiffer.diff(before, frame(games, 1, progress = 0.2f))
        // Progress alone keeps each slot's game and cover, so the slots are only recomposed.
        assertTrue(moved.rebindSlots.isEmpty() && moved.rerenderSlots.isEmpty())
        assertEquals(3, moved.recomposeSlots.size)

        // Same id g1 with cover revision 4; index 1 is the centre of frame(games, 1).
        val recovered = games.toMutableList().apply { this[1] = spec("g1", revision = 4L) }
        val cover = CartridgePresentationDiffer.diff(before, frame(recovered, 1))
        assertEquals(setOf(CartridgePresentationSlot.CENTER), cover.rerenderSlots)
        assertTrue(cover.rebindSlots.isEmpty())

        // Moving one step changes every slot's game; dropping to one game makes two slots vanish.
        assertEquals(3, CartridgePresentationDiffer.diff(before, frame(games, 2)).rebindSlots.size)
        // From g0, g1, g2 to g1 alone, the centre keeps g1, while LEFT and RIGHT lose their games
        // and need rebinding.
        val shrunk = CartridgePresentationDiffer.diff(before, frame(games.subList(1, 2), 0))
        assertEquals(setOf(CartridgePresentationSlot.LEFT, CartridgePresentationSlot.RIGHT), shrunk.rebindSlots)
    }

    @Test
    fun preloadPlannerFollowsDirectionSkipsActiveAndStopsAtLimit() {
        fun plan(selected: Int, direction: Int, limit: Int, active: Set<String> = emptySet()) =
            CartridgeAssetPreloadPlanner.candidates(games, active, selected, direction, limit).map { it.gameId }
        // With selected 2 and direction +1, candidates start at distance two and alternate sides,
        // forward first: g4 (+2), g0 (-2), g5 (+3).
        assertEquals(listOf("g4", "g0", "g5"), plan(2, 1, 3))
        assertEquals(listOf("g0", "g4", "g6"), plan(2, -1, 3))
        // Skipping the active g4 does not use up the limit, so -3 (g6) comes third.
        assertEquals(listOf("g0", "g5", "g6"), plan(2, 1, 3, active = setOf("g4")))
        // A limit of 0 offers nothing. Below, four games from index 0 give +2 as g2, -2 wrapping
        // to g2 again, +3 as g3 and -3 as g1; then no new game is left, so three come back under a
        // limit of 9.
        assertEquals(emptyList<String>(), plan(2, 1, 0))
        // Short lists wrap onto the same games, which are offered once.
        assertEquals(listOf("g2", "g3", "g1"), CartridgeAssetPreloadPlanner.candidates(games.take(4), emptySet(), 0, 1, 9).map { it.gameId })
    }

    @Test
    fun schedulerLoadsOnlyUncachedModelsOfAChangedWindow() {
        val desired = listOf(spec("a"), spec("b"), spec("c"))
        val cached = listOf(spec("a"), spec("b", model = "models/melravia-gba-cartridge-production.glb"))
        val unchanged = CartridgeAssetPreloadScheduler.schedule(desired, desired.toList(), emptyList())
        assertFalse(unchanged.changed)
        assertTrue(unchanged.candidatesToLoad.isEmpty())
        val changed = CartridgeAssetPreloadScheduler.schedule(desired, emptyList(), cached)
        assertTrue(changed.changed)
        // a is cached with the same model and is left out; b is cached only under another model,
        // so it loads along with c.
        assertEquals(listOf("b", "c"), changed.candidatesToLoad.map { it.gameId })
    }

    @Test
    fun retentionKeepsCachedPreferredFirstThenNewest() {
        val cached = listOf(spec("a"), spec("b"), spec("c"))
        fun keep(preferred: List<CartridgeRenderSpec>, limit: Int) =
            CartridgeAssetCacheRetentionPlanner.retained(cached, preferred, limit).map { it.gameId }
        // c is preferred and cached, while x is not cached; the second place goes to b, the latest
        // remaining entry of the cached list.
        assertEquals(listOf("c", "b"), keep(listOf(spec("c"), spec("x")), 2))
        assertEquals(listOf("a", "c"), keep(listOf(spec("a")), 2))
        // A preferred spec with another model is not the cached one.
        assertEquals(listOf("c"), keep(listOf(spec("a", model = "other.glb")), 1))
        assertEquals(emptyList<String>(), keep(cached, 0))
    }
}
