/*
 * Thin facade over NameOrganizationIndex: each member forwards its arguments unchanged to the
 * index, and the secondary constructor builds that index from reviewed records, alias groups,
 * per-locale maps and a text-matching function.
 */
package com.melravia.app

class NameOrganizationCatalog(private val index: NameOrganizationIndex) {
    constructor(
        records: Collection<ReviewedGameName>,
        aliases: List<List<String>>,
        locales: Map<String, Map<String, String>>,
        matchingText: (String) -> String,
    ) : this(NameOrganizationIndex(records, aliases, locales, matchingText))

    companion object {
        // Static helper that needs no index and passes the text to GameNameAnnotationPolicy.clean.
        fun clean(source: String) = GameNameAnnotationPolicy.clean(source)
    }

    fun organize(source: String, choice: ImportNameChoice) = index.organize(source, choice)
    /**
     * By default gameCode is null and recognizeRom returns null, so prepare works from the source
     * and the exact match alone.
     */
    fun prepare(
        source: String,
        exact: ReviewedGameName?,
        choice: ImportNameChoice,
        gameCode: String? = null,
        recognizeRom: () -> ResolvedGameWork? = { null },
    ) = index.prepare(source, exact, choice, gameCode, recognizeRom)
    fun conflict(
        source: String,
        exact: ReviewedGameName?,
        choice: ImportNameChoice,
    ) = index.conflict(source, exact, choice)
    /**
     * Routed to canConfirmSource on the index, not to a member of the same name.
     */
    fun isConfirmedComplete(source: String) = index.canConfirmSource(source)
}
