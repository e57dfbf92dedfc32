/*
 * Tracks which save-management page is showing as a back stack of routes, each holding a page plus
 * an optional game and entry. Navigation methods push the current route before switching, and
 * back, navigateBack and finishTo pop it again. The check calls fix an order: IMPORT, then
 * IMPORT_GAME, then IMPORT_ASSIGNMENTS. The two expansion flags are cleared when a game opens or
 * on reset.
 */
package com.melravia.app.ui

internal class SaveManagementUiState {
    enum class Page {
        GAMES,
        GAME,
        ACTIONS,
        DELETE,
        SAV_REPLACE,
        RESTORE_REPLACE,
        TRASH,
        EXPORT,
        LOCATION,
        TARGET_GAME,
        IMPORT_SOURCE,
        IMPORT,
        IMPORT_DETAILS,
        IMPORT_GAME,
        IMPORT_ASSIGNMENTS
    }

    data class Route(val page: Page, val game: String? = null, val entry: String? = null)

    companion object {
        data class ImportRow(val label: String, val count: Int, val unit: String) {
            /**
             * A row with a zero count offers no drill-down.
             */
            val navigable: Boolean get() = count > 0
        }

        fun importRows(replaced: Int, added: Int, missing: Int, unavailable: Int) = listOf(
            ImportRow("覆盖", replaced, "条"),
            ImportRow("新增", added, "条"),
            ImportRow("缺少游戏", missing, "款"),
            ImportRow("无法导入", unavailable, "款")
        )

        /**
         * Only app progress is limited: with limit 3, two active manual copies allow a copy and
         * three do not.
         */
        fun copyAvailable(isAppProgress: Boolean, activeManualCount: Int, limit: Int) =
            !isAppProgress || activeManualCount < limit
    }

    private val stack = mutableListOf<Route>()
    var route = Route(Page.GAMES)
        private set
    var expanded = false
    var copiesExpanded = false

    /**
     * True on the three pages that ask the user to confirm a destructive step.
     */
    val confirmation get() = route.page in listOf(Page.DELETE, Page.SAV_REPLACE, Page.RESTORE_REPLACE)

    fun openGame(id: String) {
        expanded = false
        copiesExpanded = false
        push(Route(Page.GAME, id))
    }

    fun actions(entry: String) {
        check(route.game != null)
        push(Route(Page.ACTIONS, route.game, entry))
    }

    fun importDetails(category: String) {
        check(route.page == Page.IMPORT)
        // The counts are ignored here and only the four labels are compared, so category must
        // equal one of them.
        require(importRows(0, 0, 0, 0).map { it.label }.contains(category))
        push(route.copy(Page.IMPORT_DETAILS, entry = category))
    }

    fun importGame(game: String) {
        check(route.page == Page.IMPORT)
        push(route.copy(Page.IMPORT_GAME, entry = game))
    }

    fun importAssignments() {
        check(route.page == Page.IMPORT_GAME)
        push(route.copy(Page.IMPORT_ASSIGNMENTS))
    }

    fun push(page: Page) {
        push(route.copy(page))
    }

    fun push(next: Route) {
        stack.add(route)
        route = next
    }

    fun back(): Boolean {
        if (stack.isEmpty()) return false
        route = stack.removeAt(stack.lastIndex)
        return true
    }

    fun navigateBack(): Boolean {
        // Leaving ACTIONS pops twice: with stack [GAMES, GAME] and route ACTIONS, the user lands
        // on GAMES rather than GAME.
        if (route.page == Page.ACTIONS) back()
        return back()
    }

    /**
     * Pops until the page is current or the stack runs empty, keeping the routes below it.
     */
    fun finishTo(page: Page) {
        while (route.page != page && back());
        // Target page was not on the stack: start over from it.
        if (route.page != page) {
            stack.clear()
            route = Route(page)
        }
    }

    fun reset() {
        stack.clear()
        route = Route(Page.GAMES)
        expanded = false
        copiesExpanded = false
    }
}
