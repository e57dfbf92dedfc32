/*
 * Pins the library's ordering, selection and search rules by calling each policy function directly
 * on literal ids and strings.
 */
package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LibraryRulesTest {
    @Test
    fun orderKeepsNewGamesFirstAndDropsUnknownOrRepeatedSavedIds() {
        // Ids absent from the saved order come first; the saved order follows without the unknown
        // gone and with b kept at its first place.
        assertEquals(
            listOf("new", "b", "a"),
            LibraryOrderPolicy.ordered(listOf("a", "b", "new"), listOf("b", "gone", "a", "b")),
        )
    }

    @Test
    fun moveTakesTheTargetPlaceAndIgnoresUnknownOrSameIds() {
        val ids = listOf("a", "b", "c", "d")
        // a leaves, then takes c's old index 2: b, c, a, d; d leaves and takes b's index 1: a, d,
        // b, c.
        assertEquals(listOf("b", "c", "a", "d"), LibraryOrderPolicy.move(ids, "a", "c"))
        assertEquals(listOf("a", "d", "b", "c"), LibraryOrderPolicy.move(ids, "d", "b"))
        assertEquals(ids, LibraryOrderPolicy.move(ids, "a", "missing"))
        assertEquals(ids, LibraryOrderPolicy.move(ids, "b", "b"))
    }

    @Test
    fun selectionPrefersRestoredThenLastPlayedThenFirst() {
        val ids = listOf("a", "b", "c")
        // A present selected id wins; otherwise the last played id, then index 0, which an empty
        // list also gets.
        assertEquals(2, LibrarySelectionPolicy.initialIndex(ids, lastPlayedGameId = "b", selectedGameId = "c"))
        assertEquals(1, LibrarySelectionPolicy.initialIndex(ids, lastPlayedGameId = "b", selectedGameId = "removed"))
        assertEquals(0, LibrarySelectionPolicy.initialIndex(ids, lastPlayedGameId = "removed"))
        assertEquals(0, LibrarySelectionPolicy.initialIndex(emptyList(), lastPlayedGameId = "b", selectedGameId = "b"))
    }

    @Test
    fun searchScoresExactPrefixAndSubstringWithPrimaryNamesBeforeAliases() {
        val titles = listOf("Golden Sun")
        val aliases = listOf("hjty", "huangjintaiyang")
        assertEquals("cafe2", normalizeLibrarySearchValue("Café-2"))
        assertEquals(0, librarySearchMatchScore("  ", titles, aliases))
        // Titles score 0 to 2 for exact, prefix and substring, aliases 3 to 5 alike; a blank query
        // scores 0 and no match gives null.
        assertEquals(0, librarySearchMatchScore("golden-sun", titles, aliases))
        assertEquals(1, librarySearchMatchScore("GOLD", titles, aliases))
        assertEquals(2, librarySearchMatchScore("nsu", titles, aliases))
        assertEquals(3, librarySearchMatchScore("hjty", titles, aliases))
        assertEquals(4, librarySearchMatchScore("huang", titles, aliases))
        assertEquals(5, librarySearchMatchScore("taiyang", titles, aliases))
        // A primary substring still outranks an exact alias.
        assertEquals(2, librarySearchMatchScore("sun", listOf("Golden Sun"), listOf("sun")))
        assertNull(librarySearchMatchScore("zelda", titles, aliases))
    }
}
