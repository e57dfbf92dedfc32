/*
 * Gives extra labels only to targets that share a display label, and returns a map from target id
 * to that label; a target with a unique label gets no entry. Each same-name group is split by
 * region, then by a category taken from the detail text. Ordinals are numbered inside each
 * category after sorting by id, so the result does not depend on input order.
 */
package com.melravia.app.ui

import com.melravia.app.LocalCoverTarget

/**
 * Build unambiguous, stable cartridge labels for any number of same-name entries.
 * Display data is used only for disambiguation; exact matching remains on
 * [LocalCoverTarget.id]. Order follows the supplied library snapshot, then id.
 */
object CoverPairLabels {
    /**
     * Matches four uppercase letters or digits, with an optional "AGB-" prefix, so code-like
     * detail segments are never taken as a category.
     */
    private val cartridgeCode = Regex("""(?:AGB-)?[A-Z0-9]{4}""")

    fun forTargets(
        targets: List<LocalCoverTarget>,
        regions: Map<String, String>,
        ordinal: (Int) -> String
    ): Map<String, String> {
        val labels = mutableMapOf<String, String>()
        targets.groupBy { it.label }.values.forEach { sameName ->
            if (sameName.size == 1) return@forEach

            // The region comes from target.region, or else from the first " · " segment of detail
            // if that segment is a key in regions, and is then mapped through regions. For
            // example, region null, detail "US · x" and regions {"US" to "USA"} give "USA". An
            // unmapped region is kept as it is, and no region gives "".
            val regionOf = { target: LocalCoverTarget ->
                val detailFirst = target.detail.substringBefore(" · ").trim()
                val region = target.region?.takeIf(String::isNotBlank)
                    ?: detailFirst.takeIf(regions::containsKey)
                region?.let { regions[it] } ?: region ?: ""
            }
            sameName.groupBy(regionOf).forEach { (regionCode, sameRegion) ->
                if (sameRegion.size == 1) {
                    // A target alone in its region gets only the region name, or ordinal(1) when
                    // the region is empty, so its label is never blank.
                    labels[sameRegion.single().id] = regionCode.ifEmpty { ordinal(1) }
                    return@forEach
                }

                sameRegion.groupBy { target ->
                    target.detail.split(" · ").firstOrNull { part ->
                        part.isNotBlank() &&
                            part != target.region &&
                            part !in regions &&
                            part != target.label &&
                            part != target.code &&
                            !cartridgeCode.matches(part)
                    }.orEmpty()
                }.forEach { (categoryCode, sameCategory) ->
                    sameCategory.sortedBy(LocalCoverTarget::id).forEachIndexed { index, target ->
                        val needsOrdinal = sameCategory.size > 1
                        labels[target.id] = listOf(
                            regionCode.takeIf(String::isNotBlank),
                            categoryCode.takeIf(String::isNotBlank),
                            ordinal(index + 1).takeIf {
                                // The && binds first, so an ordinal is added when the category has
                                // several targets, or when region and category are both empty. For
                                // example, two Europe targets with no category become "Europe ·
                                // ordinal(1)" and "Europe · ordinal(2)".
                                needsOrdinal || categoryCode.isEmpty() && regionCode.isEmpty()
                            }
                        ).filterNotNull().joinToString(" · ")
                    }
                }
            }
        }
        return labels
    }
}
